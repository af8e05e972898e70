/*
 * Stand-in for the WebView's web message channel and document-start scripts, which Robolectric's
 * WebView lacks (WebViewCompat throws UnsupportedOperationException there): a Robolectric shadow of
 * androidx.webkit.WebViewCompat that keeps each WebView's listener and script, so that a run can
 * post a page's message the way the WebView delivers it and read the replies. Installed by
 * robolectric.properties (shadows=).
 */
package network.unicrium.wallet.stubs

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        val listeners = HashMap<WebView, Pair<String, WebViewCompat.WebMessageListener>>()
        val scripts = HashMap<WebView, String>()

        @JvmStatic @Implementation
        fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>,
                                  listener: WebViewCompat.WebMessageListener) {
            listeners[webView] = jsObjectName to listener
        }

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            scripts[webView] = script
            return ScriptHandler { scripts.remove(webView) }
        }

        /** Posts [data] from a page at [origin] to [webView]'s listener; the page's replies land in the list. */
        fun post(webView: WebView, origin: String, data: String): List<String> {
            val replies = mutableListOf<String>()
            val proxy = object : JavaScriptReplyProxy() {
                override fun postMessage(message: String) { replies += message }
                override fun postMessage(arrayBuffer: ByteArray) { replies += arrayBuffer.decodeToString() }
            }
            listeners.getValue(webView).second.onPostMessage(webView, WebMessageCompat(data), Uri.parse(origin), true, proxy)
            return replies
        }
    }
}
