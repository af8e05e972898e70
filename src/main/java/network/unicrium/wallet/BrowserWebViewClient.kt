/*
 * Keeps Compose states for the loading page's origin and title current, and decides for each link
 * whether the WebView or another app opens it.
 */
package network.unicrium.wallet

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/** Track the page's origin and title, and keep https navigation inside
 *  the tab's WebView. Other schemes are handed to a system handler. */
class BrowserWebViewClient(
    private val activity: MainActivity,
    private val originState: MutableState<String>,
    private val titleState: MutableState<String>,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Returning false lets the WebView load https links itself; every other scheme, http
        // included, goes to an intent.
        if (uri.scheme == "https") return false
        try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        catch (_: Exception) {}
        // True even when no app took the intent, so the WebView never loads that link.
        return true
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        val uri = Uri.parse(url)
        originState.value = uri.scheme + "://" + uri.host +
            if (uri.port > 0) ":" + uri.port else ""
    }

    override fun onPageFinished(view: WebView, url: String) {
        // A blank or missing title falls back to the URL.
        titleState.value = view.title?.takeIf { it.isNotBlank() } ?: url
    }
}
