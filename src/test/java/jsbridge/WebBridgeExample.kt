package jsbridge

import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The app's part, run under Robolectric as the Android host: registers the bridge on a WebView and
 * calls it as a page's script would. -Dcall names the method, -Da and -Db are its arguments.
 */
@RunWith(RobolectricTestRunner::class)
class WebBridgeExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebBridge(context, webView), "jsBridge")
        val jsBridge = shadowOf(webView).getJavascriptInterface("jsBridge") as WebBridge

        val a = System.getProperty("a").orEmpty()
        val b = System.getProperty("b").orEmpty()
        val result = when (val call = System.getProperty("call")) {
            "downloadFile" -> jsBridge.downloadFile(a, b)
            "postMessage" -> jsBridge.postMessage(a, b)
            "viewFile" -> jsBridge.viewFile(a)
            else -> error("-Dcall takes downloadFile, postMessage or viewFile, not $call")
        }
        shadowOf(Looper.getMainLooper()).idle()

        println("returned: $result")
        println("started activity: ${shadowOf(context).nextStartedActivity}")
    }
}
