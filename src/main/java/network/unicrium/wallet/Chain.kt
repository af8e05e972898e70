package network.unicrium.wallet

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * Thin clients for the chain: JSON-RPC for state/sending and the explorer's
 * REST API for indexed views (token holdings, consensus fields). All calls are
 * blocking OkHttp wrapped in Dispatchers.IO so they're safe to call from coroutines.
 */
object Chain {
    // The unicrium.node setting (a JVM system property) points the app at another node and its
    // explorer, e.g. one on this machine; without it the public addresses stay.
    private val NODE: String? = System.getProperty("unicrium.node")
    val RPC = NODE ?: "https://rpc.wallet-chain.example"
    private val API = NODE?.plus("/explorer-api") ?: "https://wallet-chain.example/explorer-api"
    val EXPLORER = NODE?.plus("/explorer/") ?: "https://wallet-chain.example/explorer/"
    const val CHAIN_ID = 592013L

    // Precompiles
    const val STAKING = "0x00000000000000000000000000000000000000ff"

    // Seeded ERC-20s
    const val XUNM = "0x11b355A80f60E4334618E1021fFA2F7e42E45bEd"
    const val WUNM = "0x8C78E74C9eBdC292EB794FE89131Dc9e65093711"

    // unjail() calldata.
    const val UNJAIL_DATA = "0x554e4a4c"

    /**
     * One shared client so connections are reused across calls.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json".toMediaType()

    // ---------- JSON-RPC ----------

    private fun rpc(method: String, params: JSONArray): Any? {
        val body = JSONObject()
            .put("jsonrpc", "2.0").put("id", 1)
            .put("method", method).put("params", params)
            .toString()
        val req = Request.Builder().url(RPC)
            .post(body.toRequestBody(JSON_TYPE)).build()
        http.newCall(req).execute().use { resp ->
            val j = JSONObject(resp.body!!.string())
            // A JSON-RPC error object is raised as an exception carrying its message.
            if (j.has("error")) {
                val msg = j.getJSONObject("error").optString("message", "network error")
                throw Exception(msg)
            }
            // Returns null when "result" is absent. It may also be JSONObject.NULL, which big()
            // treats as zero.
            return j.opt("result")
        }
    }

    /** Parse a 0x-prefixed hex number returned by the RPC to BigInteger; null or JSON null is zero. */
    private fun big(v: Any?): BigInteger =
        if (v != null && v != JSONObject.NULL) Numeric.toBigInt(v.toString()) else BigInteger.ZERO

    private fun getJson(url: String): JSONObject {
        val req = Request.Builder().url(url).build()
        http.newCall(req).execute().use {
            // Non-2xx replies throw before the body is parsed.
            if (!it.isSuccessful) throw Exception("explorer HTTP ${it.code}")
            return JSONObject(it.body!!.string())
        }
    }

    suspend fun balance(a: String): BigInteger = withContext(Dispatchers.IO) {
        big(rpc("eth_getBalance", JSONArray().put(a).put("latest")))
    }

    suspend fun gasPrice(): BigInteger = withContext(Dispatchers.IO) {
        big(rpc("eth_gasPrice", JSONArray()))
    }

    private fun call(to: String, data: String): String {
        val tx = JSONObject().put("to", to).put("data", data)
        val res = rpc("eth_call", JSONArray().put(tx).put("latest"))
        return res.toString()
    }

    /**
     * Address as one 32-byte ABI word: lowercased, 0x removed, left-padded with zeros to 64 hex
     * chars.
     */
    private fun pad(a: String): String = a.lowercase().removePrefix("0x").padStart(64, '0')

    /** ERC-20 balanceOf/decimals/symbol for one token + owner. */
    suspend fun tokenInfo(token: String, owner: String): Token = withContext(Dispatchers.IO) {
        val bal = big(call(token, "0x70a08231" + pad(owner)))
        val dec = try {
            // A token that cannot answer decimals is assumed to use 18.
            big(call(token, "0x313ce567")).toInt()
        } catch (e: Exception) {
            18
        }
        val sym = try {
            decodeString(call(token, "0x95d89b41"))
        } catch (e: Exception) {
            "?"
        }
        Token(Keys.toChecksumAddress(token), sym.ifBlank { "?" }, dec, bal)
    }

    /** Decode an ABI string return (dynamic) into its text. */
    private fun decodeString(hex: String): String {
        val b = Numeric.hexStringToByteArray(hex)
        // A reply shorter than two words is read as raw bytes, with control characters and spaces
        // trimmed from both ends.
        if (b.size < 64) return String(b).trim { it.code <= 32 } // bytes32-ish fallback
        // Bytes 0-31 are skipped and bytes 32-63 are read as the length. The text is always read
        // from byte 64, whatever the first word says.
        val len = BigInteger(1, b.copyOfRange(32, 64)).toInt()
        // The length is clamped to the bytes actually returned, and the result is cut to 16
        // characters.
        return String(b, 64, len.coerceAtMost(b.size - 64)).take(16)
    }

    // ---------- Explorer REST ----------

    /**
     * Address overview from the explorer.
     * @param extraTokens additional token contracts to query directly.
     */
    suspend fun overview(a: String, extraTokens: List<String>): Overview =
        withContext(Dispatchers.IO) {
            val j = getJson("$API/address/$a?limit=25")
            val st = j.optJSONObject("stake") ?: JSONObject()
            val stake = Stake(
                staked = big(st.opt("staked")),
                unbonding = big(st.opt("unbonding")),
                jailed = st.optBoolean("jailed"),
                missed = st.optLong("missedBlocks"),
                pubkey = st.optString("consensusPubkey").let {
                    // A missing or non-hex key (optString gives "") is stored as null.
                    if (it.startsWith("0x")) it else null
                },
            )

            // Tokens indexed by the explorer.
            val tokens = LinkedHashMap<String, Token>()
            val holdings = j.optJSONArray("tokenHoldings") ?: JSONArray()
            for (i in 0 until holdings.length()) {
                val h = holdings.getJSONObject(i)
                // Keys are lowercased so the seeded and extra lookups below match whatever the
                // address casing.
                tokens[h.getString("token").lowercase()] =
                    Token(
                        Keys.toChecksumAddress(h.getString("token")),
                        h.optString("symbol", "?"),
                        h.optInt("decimals", 18),
                        big(h.opt("balance")),
                    )
            }
            // Seeded and extra tokens the explorer didn't return are queried
            // from the chain directly (deduped by address).
            for (addr in listOf(XUNM, WUNM) + extraTokens) {
                val key = addr.lowercase()
                if (!tokens.containsKey(key)) {
                    try {
                        // Each missing token costs up to three eth_calls. Only a failing balanceOf
                        // drops the token; decimals and symbol fall back to defaults.
                        tokens[key] = tokenInfo(addr, a)
                    } catch (e: Exception) {
                        // tokens that fail to answer are skipped
                    }
                }
            }

            val txs = (j.optJSONArray("txs") ?: JSONArray()).let { arr ->
                (0 until arr.length()).map { i ->
                    val t = arr.getJSONObject(i)
                    Tx(
                        hash = t.getString("hash"),
                        from = t.optString("from_addr"),
                        to = t.optString("to_addr").let { x -> if (x.startsWith("0x")) x else null },
                        value = BigInteger(t.optString("value", "0").ifBlank { "0" }),
                        time = t.optLong("timestamp"),
                        ok = t.optInt("status", 1) == 1,
                        contractCall = t.optInt("input_len") > 0,
                    )
                }
            }

            Overview(
                balance = big(j.opt("balance")),
                stake = stake,
                tokens = tokens.values.toList(),
                txs = txs,
                txCount = j.optLong("txCount"),
            )
        }

    // ---------- Sending ----------

    /**
     * Sign and broadcast a type-0 (legacy) transaction. Returns the tx hash.
     *
     * @param value native amount in wei
     * @param data hex calldata ("0x" for plain transfers)
     * @param gasLimit explicit limit, or null to estimate via eth_estimateGas
     */
    suspend fun send(
        key: String,
        to: String,
        value: BigInteger,
        data: String = "0x",
        gasLimit: BigInteger? = null,
    ): String = withContext(Dispatchers.IO) {
        val creds = Credentials.create(key.removePrefix("0x"))
        val from = creds.address

        // The "pending" nonce counts transactions still in the mempool, so back-to-back sends get
        // successive nonces.
        val nonce = big(rpc("eth_getTransactionCount", JSONArray().put(from).put("pending")))
        // 1.2x gas price headroom.
        val gp = big(rpc("eth_gasPrice", JSONArray()))
            .multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)
            .max(BigInteger.valueOf(1_000_000_000)) // never below 1 gwei

        // Integer division truncates, e.g. an estimate of 21000 gives a limit of 25200.
        val gl = gasLimit ?: run {
            val est = estimate(from, to, value, data)
            // +20% cushion over the estimate.
            est.multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)
        }

        val raw = RawTransaction.createTransaction(nonce, gp, gl, to, value, data)
        // Signing with CHAIN_ID (EIP-155) makes the signature valid on this chain only.
        val signed = Numeric.toHexString(TransactionEncoder.signMessage(raw, CHAIN_ID, creds))
        (rpc("eth_sendRawTransaction", JSONArray().put(signed))).toString()
    }

    /** eth_estimateGas for an arbitrary (from,to,value,data). */
    fun estimate(from: String, to: String, value: BigInteger, data: String): BigInteger {
        val tx = JSONObject()
            .put("from", from)
            .put("value", Numeric.toHexStringWithPrefix(value))
            .put("data", data)
        // An empty `to` is left out of the request, which estimates a contract creation.
        if (to.isNotEmpty()) tx.put("to", to)
        return big(rpc("eth_estimateGas", JSONArray().put(tx)))
    }

    /** Estimate the fee (gasLimit * adjusted gasPrice) without sending. */
    suspend fun fee(from: String, to: String, value: BigInteger, data: String): BigInteger =
        withContext(Dispatchers.IO) {
            // This must match send() with no gasLimit. Price is 1.2x with a 1 gwei floor applied
            // after scaling, so 0.5 gwei becomes 1 gwei. Then 25200 gas × 1e9 = 2.52e13 wei.
            val gp = big(rpc("eth_gasPrice", JSONArray()))
                .multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)
                .max(BigInteger.valueOf(1_000_000_000))
            val gl = estimate(from, to, value, data)
                .multiply(BigInteger.valueOf(12)).divide(BigInteger.TEN)
            gl.multiply(gp)
        }

    /** Poll for a receipt; true = success, false = reverted, null = timed out. */
    suspend fun waitReceipt(hash: String, seconds: Int = 40): Boolean? = withContext(Dispatchers.IO) {
        // Each try costs one RPC round trip plus 1 s, so the total wait can exceed `seconds`. A
        // null result means there is no receipt yet.
        repeat(seconds) {
            val r = rpc("eth_getTransactionReceipt", JSONArray().put(hash))
            // A receipt without a status field reads as zero and is reported as reverted.
            if (r is JSONObject) return@withContext big(r.opt("status")) == BigInteger.ONE
            delay(1000)
        }
        null
    }

    // ---------- Calldata builders ----------

    /** ERC-20 transfer(to, amount). */
    fun erc20Transfer(to: String, amount: BigInteger): String =
        "0xa9059cbb" + pad(to) + amount.toString(16).padStart(64, '0')

    /** Staking unstake(amount) calldata. unjail() uses the constant UNJAIL_DATA. */
    fun unstakeData(amount: BigInteger): String =
        "0x" + amount.toString(16).padStart(64, '0')

    // ---------- Helpers ----------

    fun isAddress(s: String): Boolean = s.trim().matches(Regex("^0x[0-9a-fA-F]{40}$"))

    /** Decimal string -> base units, or null if invalid or not positive. */
    fun parseAmount(s: String, decimals: Int): BigInteger? = try {
        // A comma is accepted as the decimal separator.
        val bd = s.trim().replace(',', '.').toBigDecimal()
        // More fractional digits than the token allows is rejected rather than rounded. For
        // example, "1.5" with 6 decimals gives 1500000, and "1.0000001" with 6 gives null.
        if (bd.signum() <= 0 || bd.scale() > decimals) null
        else bd.movePointRight(decimals).toBigIntegerExact()
    } catch (e: Exception) { null }

    /** Base units -> trimmed decimal string. */
    fun fmt(v: BigInteger, decimals: Int = 18, dp: Int = 4): String {
        // Rounds down, never up. With 18 decimals, 1234567890000000000 becomes "1.2345".
        val bd = BigDecimal(v).movePointLeft(decimals).setScale(dp, RoundingMode.DOWN)
        // toPlainString avoids exponent form after stripping, e.g. 1000 stays "1000", not "1E+3".
        // Zero is always written as "0".
        return bd.stripTrailingZeros().let { if (it.signum() == 0) "0" else it.toPlainString() }
    }
}
