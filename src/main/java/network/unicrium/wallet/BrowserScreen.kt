/*
 * Shows the dApp list and the in-app browser for the wallet at index i. DappsScreen lists the
 * DAPPS entries as (name, description, link), opens a link through OpenBrowserAction and then adds
 * DappsScreenContent below. BrowserScreen hosts a WebView that injects DappBridge.PROVIDER_JS into
 * every page and listens for messages on the unicriumBridge channel. Each JSON message is answered
 * in a coroutine by DappRequestReply, using a DappBridge that reads the current account and asks
 * the user through ask.
 */
package network.unicrium.wallet

import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MainActivity.DappsScreen(i: Int) {
    // The remembered url state is handed to DappsScreenContent.
    val url = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("dApps", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        for ((name, about, link) in DAPPS) {
            Column(Modifier.fillMaxWidth().clickable(onClick = OpenBrowserAction(this@DappsScreen, i, link)).padding(vertical = 8.dp)) {
                Text(name, fontWeight = FontWeight.Bold)
                Text(about, color = Muted, fontSize = 13.sp)
            }
        }
        DappsScreenContent(this@DappsScreen, url, i)(this)
    }
}

// The in-app browser: the page gets window.ethereum, whose requests DappBridge answers for this wallet.
@Composable
fun MainActivity.BrowserScreen(i: Int, url: String) {
    // An index that is no longer in accounts draws nothing instead of throwing.
    val account = accounts.getOrNull(i) ?: return
    val origin = remember { mutableStateOf("") }
    val title = remember { mutableStateOf(url) }
    val scope = rememberCoroutineScope()
    // remember(i) keeps one bridge per wallet index. Its account lambda reads accounts[i] on each
    // call rather than holding a fixed account.
    val bridge = remember(i) { DappBridge(this, { accounts[i] }, ::ask) }
    Column(Modifier.fillMaxSize()) {
        Text(title.value, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp))
        Text(origin.value, color = Muted, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 12.dp))
        // The factory runs only when the view is created, so the page loaded is the url the screen
        // was opened with.
        AndroidView({ ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = BrowserWebViewClient(this@BrowserScreen, origin, title)
                webChromeClient = BrowserChromeClient(this@BrowserScreen)
                // The script is registered for every origin and runs at document start, before the
                // page's own scripts.
                WebViewCompat.addDocumentStartJavaScript(this, DappBridge.PROVIDER_JS, setOf("*"))
                WebViewCompat.addWebMessageListener(this, "unicriumBridge", setOf("*")) { _, message, sourceOrigin, _, reply ->
                    // A page can post anything: only a JSON request is answered.
                    val req = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return@addWebMessageListener
                    // The request's id is passed on, or JSONObject.NULL when it has none. The
                    // origin comes from the WebView's report of the sender, not from the message
                    // body.
                    scope.launch { DappRequestReply(req.opt("id") ?: JSONObject.NULL, bridge, sourceOrigin.toString(), req, reply, account).run() }
                }
                loadUrl(url)
            }
        }, Modifier.fillMaxSize())
    }
}
