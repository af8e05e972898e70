/*
 * Runs the in-app browser against a page's WebView bridge. The tests open built-in and typed
 * sites, then post JSON requests as the page would and read the replies. The user's Confirm or
 * Deny is clicked on the prompt whenever a request needs approval. Sent transactions are checked
 * on the node, and the file chooser is driven through the activity result.
 */
package network.unicrium.wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.math.BigInteger
import network.unicrium.wallet.stubs.ChainNode
import network.unicrium.wallet.stubs.ShadowWebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

@RunWith(RobolectricTestRunner::class)
class BrowserTest : AppTest() {
    /**
     * Each request gets a new id, so the replies of different calls never share one.
     */
    private var id = 0
    /**
     * Several WebViews may have registered listeners, so the test picks the one still attached to
     * the window.
     */
    private fun page(): WebView = ShadowWebViewCompat.listeners.keys.single { it.isAttachedToWindow }

    // A page's request, posted as the WebView delivers it; the reply (and any event) it gets.
    private fun request(method: String, params: String = "[]", answer: String? = null): List<JSONObject> {
        // The returned list fills asynchronously with every message sent back to the page, which
        // covers the reply and any events.
        val replies = ShadowWebViewCompat.post(page(), "https://example.org",
            JSONObject().put("id", ++id).put("method", method).put("params", org.json.JSONArray(params)).toString())
        // For calls that need approval, the test waits for the prompt state before clicking the
        // answer.
        if (answer != null) { compose.waitUntil(15_000) { app.askState.value != null }; click(answer) }
        // Idling inside the wait lets the bridge's work run on the main thread between checks.
        compose.waitUntil(15_000) { idle(); replies.isNotEmpty() }
        idle()
        return replies.map { JSONObject(it) }
    }

    private fun openSite(): WebView {
        openWallet()
        click("dApps")
        // The typed address has no scheme and a trailing space, and it is expected to be cleaned
        // into a loadable URL.
        type("URL", "example.org ")
        click("Open")
        idle()
        return page()
    }

    @Test fun builtInAndTypedSitesOpenInTheBrowser() {
        openWallet()
        click("dApps")
        assertTrue(DAPPS.all { (name, about) -> shown(name) && shown(about) })
        click("DexriumSwap")
        idle()
        assertEquals("https://swap.example/#swap", shadowOf(page()).lastLoadedUrl)
        // The provider script must be injected and the message listener registered under the
        // bridge's name.
        assertEquals(DappBridge.PROVIDER_JS, ShadowWebViewCompat.scripts[page()])
        assertEquals("unicriumBridge", ShadowWebViewCompat.listeners[page()]!!.first)
        app.runOnUiThread { app.onBackPressedDispatcher.onBackPressed() }
        idle()
        assertEquals(Screen.Dapps(0), app.screen.value)
        type("URL", "http://example.org")
        click("Open")
        idle()
        // A typed http URL is opened as https.
        assertEquals(Screen.Browser(0, "https://example.org"), app.screen.value)
        assertEquals("https://example.org", shadowOf(page()).lastLoadedUrl)
    }

    @Test fun pageRequestsAreAnsweredThroughTheBridgeAfterApproval() {
        openSite()
        val me = ADDR.lowercase()
        assertEquals("0x9088d", request("eth_chainId")[0].get("result"))
        // Before the site connects, eth_accounts is empty and signing is refused with 4100.
        assertEquals(0, request("eth_accounts")[0].getJSONArray("result").length())
        assertEquals(4100, request("personal_sign", "[\"0x68656c6c6f\", \"$me\"]")[0].getJSONObject("error").getInt("code"))

        assertEquals(4001, request("eth_requestAccounts", answer = "Deny")[0].getJSONObject("error").getInt("code"))
        val connect = request("eth_requestAccounts", answer = "Confirm")
        assertEquals(me, connect[0].getJSONArray("result").getString(0))
        // Connecting sends the reply first and then an accountsChanged event to the page.
        assertEquals("accountsChanged", connect[1].getString("event"))
        assertEquals(me, request("eth_accounts")[0].getJSONArray("result").getString(0))

        // The signature bytes are laid out as r in 0–32, s in 32–64 and v at 64. The signer
        // recovered from the signed message must be this wallet.
        val sig = Numeric.hexStringToByteArray(request("personal_sign", "[\"0x68656c6c6f\", \"$me\"]", "Confirm")[0].getString("result"))
        val key = Sign.signedPrefixedMessageToKey("hello".toByteArray(),
            Sign.SignatureData(sig[64], sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
        assertEquals(me, "0x" + Keys.getAddress(key))

        val to = Vault.create("to").address
        val tx = "[{\"to\":\"$to\",\"value\":\"0x2386f26fc10000\"}]"
        val hash = request("eth_sendTransaction", tx, "Confirm")[0].getString("result")
        assertTrue(ChainNode.receipt(hash)!!.ok)
        assertEquals(BigInteger.TEN.pow(16), ChainNode.balance(to))
        // The reported block number equals the transaction's block, so no block was added after
        // it.
        assertEquals(ChainNode.receipt(hash)!!.block, Numeric.toBigInt(request("eth_blockNumber")[0].getString("result")).toLong())
    }

    @Test fun fileUploadAnswersThePageWithThePickedDocumentsOrNull() {
        val wv = openSite()
        // got starts as an empty array, so the later null can only come from the cancelled
        // chooser.
        var got: Array<Uri>? = arrayOf()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            // The empty accept type is dropped, and only image/png reaches the document intent.
            override fun getAcceptTypes() = arrayOf("image/png", "")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        fun choose(result: Int, data: Intent?) {
            // The chooser callback is invoked on the UI thread, as the WebView would call it.
            app.runOnUiThread { shadowOf(wv).webChromeClient!!.onShowFileChooser(wv, ValueCallback { got = it }, params) }
            idle()
            val started = shadowOf(app).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            assertArrayEquals(arrayOf("image/png"), started.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
            shadowOf(app).receiveResult(started.intent, result, data)
            idle()
        }
        val doc = Uri.parse("content://docs/1")
        choose(Activity.RESULT_OK, Intent().setData(doc))
        assertArrayEquals(arrayOf(doc), got)
        // A cancelled pick answers the page with null rather than an empty array.
        choose(Activity.RESULT_CANCELED, null)
        assertNull(got)
    }
}
