/*
 * Bridges a WebView's JavaScript to Android file handling: JS calls downloadFile, postMessage or
 * viewFile. downloadFile sends data: URLs to saveBase64Image and any other URL to startDownload,
 * and both return a JSON string with a success flag. All logging goes through sendToJs, which
 * writes to Logcat and echoes the text into the page console on the main thread. Every file name
 * is checked with resolvesInside before anything is written to the public Downloads or Pictures
 * folder.
 */
package jsbridge

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebView
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

class WebBridge(
    val context: Context,
    val webView: WebView?
) {
    /**
     * Bound to the main looper because WebView calls must run on the UI thread, while
     * JavascriptInterface methods are invoked on a different thread.
     */
    val handler = Handler(Looper.getMainLooper())

    fun sendToJs(text: String) {
        Log.i("jsBridge", text)

        // Escape for embedding in a single-quoted JS string literal
        val escaped = text
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

        // The console line appears asynchronously; when webView is null the text only reaches
        // Logcat.
        handler.post {
            webView?.evaluateJavascript("console.log('[jsBridge] $escaped')", null)
        }
    }

    fun startDownload(
        source: String,
        filename: String?
    ): String {
        // A null or blank name falls back to a name guessed from the URL, e.g. a URL ending in
        // "/report.pdf" gives "report.pdf".
        val finalName = filename.orEmpty().ifBlank {
            URLUtil.guessFileName(source, null, null)
        }

        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
        // Rejects names such as "../x" that canonicalize outside the same Downloads folder the
        // request writes into.
        if (!resolvesInside(downloadsDir, finalName)) {
            return JSONObject()
                .put("success", false)
                .put("message", "Invalid file name")
                .toString()
        }

        val request = DownloadManager.Request(Uri.parse(source)).apply {
            setTitle(finalName)
            setDescription("Downloading $finalName")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                finalName
            )
        }

        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Enqueue returns at once, so success means the download was queued, not that it finished.
        manager.enqueue(request)

        sendToJs("download started: $finalName")

        return JSONObject()
            .put("success", true)
            .put("message", "Download started")
            .toString()
    }

    fun saveBase64Image(
        dataUrl: String,
        filenameFromJs: String?
    ): String {
        // For "data:image/png;base64,iVBOR..." this takes everything after the first comma as
        // payload and "image/png" as mime, giving ext "png"; any other type, such as image/gif, is
        // re-encoded as JPEG.
        val base64Part = dataUrl.substringAfter(",")
        val mime = dataUrl.substringAfter("data:").substringBefore(";")

        val ext = when {
            "png" in mime -> "png"
            "webp" in mime -> "webp"
            else -> "jpg"
        }

        // Only the generated default name is given ext; a name supplied by JS keeps whatever
        // extension it has.
        val finalName = filenameFromJs.orEmpty().ifBlank {
            "IMG_${System.currentTimeMillis()}.$ext"
        }

        val picturesDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
        )
        if (!resolvesInside(picturesDir, finalName)) {
            return JSONObject()
                .put("success", false)
                .put("message", "Invalid file name")
                .toString()
        }

        // Malformed base64 throws, which downloadFile turns into a failure reply; bytes that are
        // not an image make decodeByteArray return null.
        val bytes = Base64.decode(base64Part, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: return JSONObject()
                .put("success", false)
                .put("message", "base64 decode failed")
                .toString()

        val compressFormat = when (ext) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }

        var savedUri: String? = null

        // Android Q and later write through MediaStore using RELATIVE_PATH, and older versions
        // write the file straight into the Pictures folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, finalName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/${if (ext == "jpg") "jpeg" else ext}")
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES
                )
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }

            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )

            // If insert returns null, savedUri stays null and the caller gets the "Failed to save
            // image" reply.
            if (uri != null) {
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    bitmap.compress(compressFormat, 100, out)
                }

                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)

                savedUri = uri.toString()
            }
        } else {
            val file = File(picturesDir, finalName)

            FileOutputStream(file).use { out ->
                bitmap.compress(compressFormat, 100, out)
            }

            savedUri = Uri.fromFile(file).toString()
        }

        bitmap.recycle()

        return if (savedUri != null) {
            sendToJs("image saved: $finalName, uri=$savedUri")
            JSONObject()
                .put("success", true)
                .put("uri", savedUri)
                .toString()
        } else {
            JSONObject()
                .put("success", false)
                .put("message", "Failed to save image")
                .toString()
        }
    }

    /**
     * Compares canonical paths so that ".." segments and links are resolved first. The trailing
     * separator stops a sibling such as "Download2" from passing a plain prefix test, and makes a
     * name that resolves to the base itself fail.
     */
    private fun resolvesInside(base: File, name: String): Boolean {
        val basePath = base.canonicalPath
        val targetPath = File(base, name).canonicalPath
        return targetPath.startsWith(basePath + File.separator)
    }

    @JavascriptInterface
    fun downloadFile(
        url: String,
        filenameFromJs: String?
    ): String {
        // Logs only the URL length because data URLs can be very large.
        sendToJs("downloadFile filename=$filenameFromJs, url length=${url.length}")

        // Any exception is returned to JS as a failure JSON instead of being thrown across the
        // bridge.
        return try {
            if (url.startsWith("data:")) {
                saveBase64Image(url, filenameFromJs)
            } else {
                startDownload(url, filenameFromJs)
            }
        } catch (e: Exception) {
            sendToJs("downloadFile error: ${e.message}")
            JSONObject()
                .put("success", false)
                .put("message", e.message ?: "Unknown error")
                .toString()
        }
    }

    /**
     * Only logs what it receives and returns nothing to JS.
     */
    @JavascriptInterface
    fun postMessage(name: String, data: String) {
        sendToJs("postMessage name=$name")
        sendToJs("postMessage data=$data")
    }

    @JavascriptInterface
    fun viewFile(uriString: String) {
        try {
            val uri = Uri.parse(uriString)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "image/*")
                // NEW_TASK lets the activity start from a non-Activity context, and the read grant
                // lets the viewer open content URIs.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }

            // Prefer a known gallery app, otherwise fall back to any viewer
            val candidates = listOf(
                "com.google.android.apps.photos",
                "com.android.gallery3d"
            )

            // Pins the intent to each gallery package in turn and launches the first one that can
            // resolve it.
            for (pkg in candidates) {
                intent.setPackage(pkg)
                val resolved = intent.resolveActivity(context.packageManager)
                if (resolved != null) {
                    context.startActivity(intent)
                    return
                }
            }

            intent.setPackage(null)
            context.startActivity(intent)
        } catch (e: Exception) {
            sendToJs("viewFile error: ${e.message}")
        }
    }
}
