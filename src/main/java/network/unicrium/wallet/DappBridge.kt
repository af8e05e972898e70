/*
 * Lets a web page talk to the wallet through an EIP-1193 style `request` call: each call reaches
 * `handle`, which answers chain and account questions locally, runs signing and sending behind an
 * `ask` approval, and forwards a fixed set of read methods to the node over JSON-RPC. Approval to
 * connect is stored per site and per account in shared preferences, and every signing or sending
 * path checks it before prompting. The companion script installs the page-side provider that posts
 * numbered requests to the bridge and resolves them by id.
 */
package network.unicrium.wallet

import android.content.Context
import android.content.SharedPreferences

import java.math.BigInteger
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

/**
 * The wallet side of the in-app dApp browser: a minimal, well-behaved EIP-1193
 * provider. A dApp running in the WebView gets an `ethereum` object whose
 * `request({method, params})` calls `handle()` here.
 *
 * Security model:
 *  - Reads are proxied straight to the node.
 *  - Anything that reveals the account or could move funds goes through the
 *    user's approval (`ask`):
 *      - connecting (eth_requestAccounts)  → asks
 *      - signing a message (personal_sign) → asks
 *      - sending a transaction             → asks
 *      - eth_accounts                      → silent, ONLY for a connected site.
 *  - A site that was never connected sees `accounts = []`, so it can neither
 *    read your address nor prompt you for a signature.
 */
class DappBridge(
    ctx: Context,
    private val account: () -> Account,
    /** Suspends until the user approves or denies. */
    private val ask: suspend (DappAsk) -> Boolean,
) {
    /**
     * Holds one boolean per site and account pair, written only after the user approves a connect
     * request.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("dapp_sites", Context.MODE_PRIVATE)
    /**
     * Used only by `rpc`; a call that exceeds the connect or read timeout throws an I/O exception
     * rather than a DappError.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    // Read-only methods forwarded to the node unchanged.
    private val READ = setOf(
        "eth_blockNumber", "eth_call", "eth_estimateGas", "eth_gasPrice",
        "eth_getBalance", "eth_getBlockByNumber", "eth_getBlockByHash",
        "eth_getCode", "eth_getLogs", "eth_getStorageAt",
        "eth_getTransactionByHash", "eth_getTransactionCount",
        "eth_getTransactionReceipt", "eth_feeHistory", "eth_maxPriorityFeePerGas",
        "eth_syncing", "net_listening", "web3_clientVersion",
    )

    /**
     * Includes the current account's lowercased address, so switching accounts makes every site
     * count as unconnected until it is approved again for that account.
     */
    private fun key(origin: String) = "site:$origin|${account().address.lowercase()}"

    fun connected(origin: String) = prefs.getBoolean(key(origin), false)

    fun disconnect(origin: String) = prefs.edit().remove(key(origin)).apply()

    /** Returns the JSON-RPC `result`, or throws [DappError] with a code per EIP-1193. */
    suspend fun handle(origin: String, method: String, params: JSONArray): Any? {
        // ── accounts / chain ───────────────────────────────────────────────
        when (method) {
            "eth_chainId" -> return "0x9088d"
            "net_version" -> return Chain.CHAIN_ID.toString()
            "eth_accounts" ->
                return if (connected(origin)) JSONArray().put(account().address.lowercase())
                else JSONArray() // respond, but reveal nothing
            "eth_requestAccounts", "wallet_requestPermissions" -> {
                // An already connected site gets the account back without any prompt.
                if (!connected(origin)) {
                    if (!ask(DappAsk.Connect(origin))) throw DappError(4001, "The user rejected the request.")
                    // Saved before returning, so later eth_accounts and signing calls from this
                    // origin pass `requireConnected` silently.
                    prefs.edit().putBoolean(key(origin), true).apply()
                }
                // wallet_requestPermissions gets a single eth_accounts permission object instead
                // of the address list.
                return if (method == "eth_requestAccounts") JSONArray().put(account().address.lowercase())
                else JSONArray().put(JSONObject().put("parentCapability", "eth_accounts"))
            }
            "wallet_getPermissions" ->
                return if (connected(origin)) JSONArray().put(JSONObject().put("parentCapability", "eth_accounts"))
                else JSONArray()
            "wallet_switchEthereumChain", "wallet_addEthereumChain" -> {
                // A missing or malformed first parameter gives a null id, which falls through to
                // the 4902 error just like a foreign chain.
                val cid = params.optJSONObject(0)?.optString("chainId")?.lowercase()
                if (cid == "0x9088d") return JSONObject.NULL
                throw DappError(4902, "Unicrium Wallet works only on the Unicrium network (chain 592013).")
            }
            "wallet_watchAsset" -> return true
        }

        // ── signing ───────────────────────────────────────────────────────
        when (method) {
            "personal_sign" -> {
                requireConnected(origin)
                // [message, address] — some dApps send them the other way round.
                val a = params.optString(0); val b = params.optString(1)
                // With params ["0x…address", "hello"] the first item is an address and the second
                // is not, so they are swapped to message "hello" and signer address; if both or
                // neither are addresses, the order is kept as given.
                val (msg, signer) = if (Chain.isAddress(a) && !Chain.isAddress(b)) b to a else a to b
                checkSigner(signer)
                // A 0x-prefixed message is signed as the decoded bytes; any other message is
                // signed as its UTF-8 bytes.
                val bytes = if (msg.startsWith("0x")) Numeric.hexStringToByteArray(msg)
                            else msg.toByteArray(Charsets.UTF_8)
                // Any control character other than newline, carriage return or tab, or any code
                // from 0x7f to 0xa0, makes the prompt show hex instead; take(130) keeps "0x" plus
                // 128 hex digits, which is the first 64 bytes.
                val text = String(bytes, Charsets.UTF_8)
                    .let { s -> if (s.any { it.code < 0x20 && it != '\n' && it != '\r' && it != '\t' || it.code in 0x7f..0xa0 })
                        "(binary data) " + Numeric.toHexString(bytes).take(130) else s }
                if (!ask(DappAsk.SignMessage(origin, text, bytes))) throw DappError(4001, "The user rejected the request.")
                // The prefixed-message signing adds the Ethereum signed-message prefix before
                // hashing, so the user approves the same bytes that the dApp sent.
                val sig = Sign.signPrefixedMessage(bytes, Credentials.create(account().key.removePrefix("0x")).ecKeyPair)
                // The signature is returned as r, s and v joined in that order into one hex
                // string.
                return Numeric.toHexString(sig.r + sig.s + sig.v)
            }
            "eth_signTypedData_v4", "eth_signTypedData_v3" -> {
                requireConnected(origin)
                val signer = params.optString(0); checkSigner(signer)
                val raw = params.optString(1)
                val typed = JSONObject(raw)
                val domain = typed.optJSONObject("domain") ?: JSONObject()
                // Never sign for another chain.
                val cid = domain.opt("chainId")?.toString()
                if (cid != null && cid != Chain.CHAIN_ID.toString() && cid.lowercase() != "0x9088d")
                    throw DappError(4001, "This signature is for another network ($cid).")
                // The prompt shows the primary type and domain name, plus the verifying contract
                // on a second line when one is given.
                val what = typed.optString("primaryType") + " for " + domain.optString("name", "?") +
                           (domain.optString("verifyingContract").takeIf { it.isNotEmpty() }?.let { "\ncontract $it" } ?: "")
                // Only the message part is shown to the user, pretty-printed with two-space
                // indents, or "{}" if it is missing.
                val data = typed.optJSONObject("message")?.toString(2) ?: "{}"
                if (!ask(DappAsk.SignTyped(origin, what, data))) throw DappError(4001, "The user rejected the request.")
                // The hash is computed from the full raw JSON, including the domain, and not from
                // the summary shown in the prompt.
                val enc = StructuredDataEncoder(raw)
                // The false flag tells the signer not to hash again, since the structured-data
                // hash is already final.
                val sig = Sign.signMessage(enc.hashStructuredData(),
                    Credentials.create(account().key.removePrefix("0x")).ecKeyPair, false)
                return Numeric.toHexString(sig.r + sig.s + sig.v)
            }
            "eth_sign" ->
                // Blind signing of an arbitrary hash is refused.
                throw DappError(4200, "eth_sign is not supported because it can sign anything; use personal_sign.")
            "eth_sendTransaction" -> {
                requireConnected(origin)
                val tx = params.optJSONObject(0) ?: throw DappError(-32602, "missing transaction")
                // Without a from field the transaction is taken to come from the current account.
                val from = tx.optString("from", account().address)
                checkSigner(from)
                // A missing or invalid recipient becomes null, which `describe` reports as
                // contract creation.
                val to = tx.optString("to").takeIf { Chain.isAddress(it) }
                // Only a 0x-prefixed value is parsed; any other form counts as zero.
                val value = tx.optString("value").takeIf { it.startsWith("0x") }
                    ?.let { Numeric.toBigInt(it) } ?: BigInteger.ZERO
                // The data field falls back to input and then to "0x", so an empty payload is
                // described as a plain transfer.
                val data = tx.optString("data").ifEmpty { tx.optString("input") }.ifEmpty { "0x" }
                val gasHex = tx.optString("gas").ifEmpty { tx.optString("gasLimit") }
                // A gas value that is not 0x-prefixed leaves the limit null, and null is passed on
                // to `Chain.send`.
                val gasLimit = gasHex.takeIf { it.startsWith("0x") }?.let { Numeric.toBigInt(it) }

                // Staking precompile: handled by the wallet's own Stake tab.
                if (to.equals(Chain.STAKING, ignoreCase = true))
                    // Refused before any prompt, so the staking address can only be reached from
                    // the wallet's own screen.
                    throw DappError(4001, "Staking is done from the wallet's Stake tab.")

                // The summary is built from the same to, value and data that are sent, so the
                // prompt matches the transaction.
                val what = describe(to, value, data)
                val sent = ask(DappAsk.SendTx(origin, to, value, data, gasLimit, what))
                if (!sent) throw DappError(4001, "The user rejected the request.")
                // Gas limit from the dApp gets a 20% margin.
                return Chain.send(account().key, to ?: "", value, data,
                    gasLimit?.multiply(BigInteger.valueOf(12))?.divide(BigInteger.TEN))
            }
        }

        // ── read-only passthrough ────────────────────────────────────────
        if (method !in READ) throw DappError(4200, "Unicrium Wallet does not support $method.")
        // Any JSON-RPC error the node returns is rethrown as a DappError with the node's own code.
        return rpc(method, params)
    }

    /**
     * Throws the EIP-1193 "unauthorized" code so the dApp knows to request accounts first.
     */
    private fun requireConnected(origin: String) {
        if (!connected(origin)) throw DappError(4100, "Connect the wallet first.")
    }
    private fun checkSigner(a: String) {
        // Only a well-formed address that differs from the current account is rejected; an empty
        // or non-address value passes.
        if (a.isNotEmpty() && Chain.isAddress(a) && !a.equals(account().address, true))
            throw DappError(4100, "The site asked for another account.")
    }

    /** A one-line, human description of a transaction — what you approve, not an opaque function. */
    private fun describe(to: String?, value: BigInteger, data: String): String {
        // Takes the "0x" plus eight hex digits that hold the four-byte function selector.
        val sel = data.lowercase().take(10)
        // The value text is added only for a positive amount, ahead of the action text.
        val v = if (value > BigInteger.ZERO) "Sends ${Chain.fmt(value, 18, 6)} UNM. " else ""
        val act = when {
            // A null recipient is checked first, so creation data is never matched against a
            // selector.
            to == null -> "Creates a new contract."
            sel == "0x095ea7b3" -> {
                val spender = "0x" + describeWord(data, 0).takeLast(40)
                // A missing argument word reads as "0", so a short payload shows an amount of 0
                // units.
                val amt = BigInteger(describeWord(data, 1), 16)
                "Allows $spender to spend " +
                    (if (amt >= BigInteger.TWO.pow(255)) "ALL of this token (unlimited)" else "$amt units") +
                    " of token $to."
            }
            // Only the operator is decoded; the second argument is not read, and the text always
            // says ALL.
            sel == "0xa22cb465" -> {
                val op = "0x" + describeWord(data, 0).takeLast(40)
                "Allows $op to move ALL your NFTs of collection $to."
            }
            sel == "0xa9059cbb" -> "Transfers token $to to 0x${describeWord(data, 0).takeLast(40)}."
            // Reached only when the selector matched none of the cases above and no payload was
            // sent.
            data == "0x" -> "Plain transfer to $to."
            else -> "Calls contract $to (function $sel)."
        }
        return v + act
    }
    // The i-th 32-byte ABI argument word after the 4-byte selector, or "0" if absent.
    private fun describeWord(s: String, i: Int): String {
        // For i = 1, after "0x" is stripped the word starts at 8 + 64 = 72 and spans hex digits 72
        // to 135.
        val d = s.removePrefix("0x"); val st = 8 + i * 64
        return if (d.length >= st + 64) d.substring(st, st + 64) else "0"
    }

    /**
     * Runs on the IO dispatcher because `execute()` blocks until the node answers.
     */
    private suspend fun rpc(method: String, params: JSONArray): Any? = withContext(Dispatchers.IO) {
        // The id is always 1, since each request gets its own HTTP call and its own reply.
        val body = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
        val req = Request.Builder().url(Chain.RPC)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { r ->
            val o = JSONObject(r.body!!.string())
            // The error object is mapped to a DappError, with -32603 and "RPC error" used when the
            // code or message is missing.
            o.optJSONObject("error")?.let { throw DappError(it.optInt("code", -32603), it.optString("message", "RPC error")) }
            return@use o.opt("result")
        }
    }

    /**
     * The script returns early if a Unicrium provider already exists or if no bridge object was
     * injected. Replies are matched to their promises by request id, and messages that carry an
     * event field go to listeners instead. window.ethereum is defined as non-writable and
     * non-configurable, and the provider is announced once right away and again whenever a page
     * asks for providers.
     */
    companion object {
        /**
         * Injected EIP-1193 provider script; it also announces itself to
         * EIP-6963 wallet discovery.
         */
        const val PROVIDER_JS = """
(function(){
  if (window.ethereum && window.ethereum.isUnicriumWallet) return;
  var bridge = window.unicriumBridge; if (!bridge) return;
  var id = 0, pending = {}, listeners = {};
  bridge.onmessage = function(e){
    var m; try { m = JSON.parse(e.data); } catch(x) { return; }
    if (m.event) { (listeners[m.event] || []).forEach(function(f){ try { f(m.data); } catch(x) {} }); return; }
    var p = pending[m.id]; if (!p) return; delete pending[m.id];
    if (m.error) { var err = new Error(m.error.message); err.code = m.error.code; p.reject(err); } else p.resolve(m.result);
  };
  var provider = {
    isUnicriumWallet: true, isMetaMask: false, chainId: "0x9088d", networkVersion: "592013",
    request: function(a){ return new Promise(function(resolve, reject){ var i = ++id; pending[i] = { resolve: resolve, reject: reject }; bridge.postMessage(JSON.stringify({ id: i, method: a && a.method, params: (a && a.params) || [] })); }); },
    on: function(ev, f){ (listeners[ev] = listeners[ev] || []).push(f); return provider; },
    removeListener: function(ev, f){ listeners[ev] = (listeners[ev] || []).filter(function(x){ return x !== f; }); return provider; },
    enable: function(){ return provider.request({ method: "eth_requestAccounts" }); },
    send: function(m, p){ return typeof m === "string" ? provider.request({ method: m, params: p }) : provider.request(m); }
  };
  Object.defineProperty(window, "ethereum", { value: provider, configurable: false, writable: false });
  var info = Object.freeze({ uuid: "8f6c2d1e-4b7a-4c39-9e2f-1d5a7b3c9e01", name: "Unicrium Wallet", rdns: "network.unicrium.wallet",
    icon: "data:image/svg+xml,%3Csvg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 32 32'%3E%3Ccircle cx='16' cy='16' r='16' fill='%230a1020'/%3E%3Cpath d='M16 6 25 11v10l-9 5-9-5V11z' fill='%23d4a843'/%3E%3C/svg%3E" });
  function announce(){ window.dispatchEvent(new CustomEvent("eip6963:announceProvider", { detail: Object.freeze({ info: info, provider: provider }) })); }
  window.addEventListener("eip6963:requestProvider", announce); announce();
  window.dispatchEvent(new Event("ethereum#initialized"));
})();
"""
    }
}
