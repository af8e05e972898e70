/*
 * Routes a page's file input to the activity's picker, parking the pending callback on the
 * activity until the picker returns.
 */
package network.unicrium.wallet

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Honor `<input type=file>` in pages by delegating to the system picker. */
class BrowserChromeClient(
    private val activity: MainActivity,
) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams,
    ): Boolean {
        // A still-pending earlier callback gets null first, so that page's chooser ends before it
        // is replaced.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = filePathCallback
        val types = fileChooserParams.acceptTypes
            .filter { it.isNotBlank() }.toTypedArray().ifEmpty { arrayOf("*/*") }
        return try { activity.pickFiles.launch(types); true }
        catch (e: Exception) { activity.fileCallback = null; false }
    }
}
