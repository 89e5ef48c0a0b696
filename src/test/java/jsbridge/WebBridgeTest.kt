/*
 * Exercises WebBridge under Robolectric by calling its methods directly, as a page's script would,
 * and then reading the shadows of DownloadManager, ContentResolver, PackageManager, the log and
 * the WebView. Download and save calls return JSON strings that the tests compare as text.
 * Messages for the page are posted to the main looper, so a test must idle that looper before the
 * evaluated JavaScript is visible. JUnit makes a fresh instance for each test, so the fields below
 * are not shared between tests.
 */
package jsbridge

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The bridge gets this same WebView so that it can evaluate JavaScript on it; the next line
     * reads back the object the WebView actually holds.
     */
    private val webView = WebView(context).apply { addJavascriptInterface(WebBridge(context, this), "jsBridge") }
    private val jsBridge = shadowOf(webView).getJavascriptInterface("jsBridge") as WebBridge
    private val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
    private val resolver = shadowOf(context.contentResolver)
    private val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC"

    /**
     * lastEvaluatedJavascript keeps only the latest script, so after several messages only the
     * last one can be checked.
     */
    private fun console(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    /**
     * The message is inserted without escaping, so this only fits messages with no quotes,
     * backslashes or slashes.
     */
    private fun refused(message: String) = "{\"success\":false,\"message\":\"$message\"}"

    @Test
    fun downloadQueuesRequestIntoDownloadsGuessingBlankName() {
        // A name of only a space counts as blank, so the name "report.pdf" comes from the URL's
        // last path segment.
        assertEquals("{\"success\":true,\"message\":\"Download started\"}",
            jsBridge.downloadFile("https://example.com/files/report.pdf", " "))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("https://example.com/files/report.pdf"), request.uri)
        assertEquals("report.pdf", request.title)
        assertEquals("Downloading report.pdf", request.description)
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.notificationVisibility)
        assertEquals(Uri.fromFile(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.pdf")), request.destination)
        assertEquals("console.log('[jsBridge] download started: report.pdf')", console())
    }

    @Test
    fun downloadRefusesNameOutsideDownloadsAndUnsupportedUrl() {
        // The path-escaping name is refused before the URL is looked at; the ftp URL fails with
        // DownloadManager.Request's own "Can only download" message, which also reaches the
        // console.
        assertEquals(refused("Invalid file name"), jsBridge.downloadFile("https://example.com/x.pdf", "../x.pdf"))
        val result = jsBridge.downloadFile("ftp://example.com/x.pdf", "x.pdf")
        assertTrue(result, result.startsWith("{\"success\":false,\"message\":\"Can only download"))
        assertTrue(console().startsWith("console.log('[jsBridge] downloadFile error: Can only download"))
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun imageSavedThroughMediaStore() {
        val bytes = ByteArrayOutputStream()
        // Collects the bytes written to the URI the test expects the first MediaStore insert to
        // return.
        resolver.registerOutputStream(Uri.parse("${Media.EXTERNAL_CONTENT_URI}/1"), bytes)
        // Android's org.json escapes each slash as \/, hence the escaped content URI.
        assertEquals("{\"success\":true,\"uri\":\"content:\\/\\/media\\/external\\/images\\/media\\/1\"}",
            jsBridge.downloadFile(png, "a.png"))
        val inserted = resolver.insertStatements.single()
        assertEquals(Media.EXTERNAL_CONTENT_URI, inserted.uri)
        with(inserted.contentValues) {
            assertEquals("a.png", getAsString(Media.DISPLAY_NAME))
            assertEquals("image/png", getAsString(Media.MIME_TYPE))
            assertEquals(Environment.DIRECTORY_PICTURES, getAsString(Media.RELATIVE_PATH))
            // The entry is inserted as pending and only set back to 0 after the bytes are written.
            assertEquals(1, getAsInteger(Media.IS_PENDING))
        }
        assertTrue(bytes.size() > 0)
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(Media.IS_PENDING))
        assertEquals("console.log('[jsBridge] image saved: a.png, uri=content://media/external/images/media/1')", console())
    }

    @Test
    fun imageSavedAsFileBeforeAndroid10() {
        // Forcing API 28 takes the path that writes a plain file into public Pictures instead of
        // going through MediaStore.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "b.jpg")
        file.parentFile!!.mkdirs()
        val result = jsBridge.downloadFile(png.replace("png", "jpeg"), "b.jpg")
        assertEquals(Uri.fromFile(file).toString(), org.json.JSONObject(result).getString("uri"))
        assertTrue(file.length() > 0)
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test
    fun imageBlankNameTakesExtensionFromMimeType() {
        // With a blank name, webp keeps its own extension, while gif falls back to .jpg and is
        // stored as image/jpeg.
        jsBridge.downloadFile(png.replace("png", "webp"), "")
        jsBridge.downloadFile(png.replace("png", "gif"), "")
        val (webp, gif) = resolver.insertStatements.map { it.contentValues }
        assertTrue(Regex("IMG_\\d+\\.webp").matches(webp.getAsString(Media.DISPLAY_NAME)))
        assertTrue(Regex("IMG_\\d+\\.jpg").matches(gif.getAsString(Media.DISPLAY_NAME)))
        assertEquals("image/jpeg", gif.getAsString(Media.MIME_TYPE))
    }

    @Test
    fun imageRefusesUndecodableDataAndNameOutsidePictures() {
        // The name is checked before any decoding, so no insert happens.
        assertEquals(refused("Invalid file name"), jsBridge.downloadFile(png, "../a.png"))
        // By default Robolectric's BitmapFactory accepts any bytes; turning that off makes this
        // payload fail to decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals(refused("base64 decode failed"), jsBridge.downloadFile("data:image/png;base64,aGVsbG8=", "a.png"))
        assertTrue(resolver.insertStatements.isEmpty())
    }

    @Test
    fun postMessageLogsAndEchoesToConsole() {
        // Two log lines are written under the tag jsBridge, but only the data is echoed to the
        // console.
        jsBridge.postMessage("greet", "{\"hi\":1}")
        assertEquals(listOf("postMessage name=greet", "postMessage data={\"hi\":1}"),
            ShadowLog.getLogsForTag("jsBridge").map { it.msg })
        assertEquals("console.log('[jsBridge] postMessage data={\"hi\":1}')", console())
    }

    @Test
    fun sendToJsEscapesForStringLiteral() {
        // Backslash, single quote, CR, LF, U+2028 and U+2029 are all escaped, since each can end
        // or break a single-quoted JavaScript literal; for example 'c' becomes \'c\'.
        jsBridge.sendToJs("a\\b 'c'\nd\re\u2028f\u2029")
        assertEquals("console.log('[jsBridge] a\\\\b \\'c\\'\\nd\\re\\u2028f\\u2029')", console())
    }

    @Test
    fun sendToJsWithoutWebViewOnlyLogs() {
        // With no WebView the text is logged bare, without the [jsBridge] prefix, and nothing is
        // evaluated.
        WebBridge(context, null).sendToJs("alone")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("alone", ShadowLog.getLogsForTag("jsBridge").single().msg)
    }

    /**
     * nextStartedActivity takes the intent out of the queue, so each call of this helper needs its
     * own viewFile call.
     */
    private fun viewed(): Intent {
        jsBridge.viewFile("content://media/external/images/media/1")
        return shadowOf(context).nextStartedActivity
    }

    @Test
    fun viewFileOpensAnyViewer() {
        val intent = viewed()
        // filterEquals ignores flags, so those are checked on their own; an equal filter means no
        // package was set when no gallery is installed.
        val expected = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/images/media/1"), "image/*")
        assertTrue(intent.toString(), expected.filterEquals(intent))
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun viewFilePrefersInstalledGallery() {
        val gallery = ComponentName("com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity")
        shadowOf(context.packageManager).run {
            addActivityIfNotPresent(gallery)
            addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("image/*")
            })
        }
        assertEquals("com.android.gallery3d", viewed().`package`)
    }

    @Test
    fun viewFileErrorReachesConsole() {
        // With checkActivities on, starting an intent that nothing resolves throws, and the
        // exception's message, here the action, is reported to the console.
        shadowOf(context).checkActivities(true)
        jsBridge.viewFile("content://media/external/images/media/1")
        assertEquals("console.log('[jsBridge] viewFile error: android.intent.action.VIEW')", console())
    }
}
