/*
 * Runs one dapp request through the bridge and posts a JSON reply that carries the request id plus
 * either a result or an error.
 */
package network.unicrium.wallet

import androidx.webkit.JavaScriptReplyProxy
import org.json.JSONArray
import org.json.JSONObject

/** Decode a bridge request from the dapp and reply by page message. */
class DappRequestReply(
    private val id: Any,
    private val bridge: DappBridge,
    private val origin: String,
    private val req: JSONObject,
    private val reply: JavaScriptReplyProxy,
    private val account: Account,
) {
    suspend fun run() {
        val msg = JSONObject().put("id", id)
        try {
            // A missing params array is sent as an empty one.
            val r = bridge.handle(origin, req.optString("method"), req.optJSONArray("params") ?: JSONArray())
            // A null result becomes JSON null, so the reply still has a result key and counts as a
            // success below.
            msg.put("result", r ?: JSONObject.NULL)
        } catch (e: DappError) {
            // DappError keeps its own code; any other exception maps to -32603.
            msg.put("error", JSONObject().put("code", e.code).put("message", e.message))
        } catch (e: Exception) {
            // JSON-RPC internal error
            msg.put("error", JSONObject().put("code", -32603).put("message", e.message ?: "error"))
        }
        reply.postMessage(msg.toString())
        // Only a successful eth_requestAccounts also gets an accountsChanged event with the
        // lowercased address.
        if (req.optString("method") == "eth_requestAccounts" && msg.has("result"))
            reply.postMessage(JSONObject().put("event", "accountsChanged")
                .put("data", JSONArray().put(account.address.lowercase())).toString())
    }
}
