/*
 * Stand-in for the Unicrium chain node and its explorer API, which can't be reached here: a small
 * JSON-RPC + REST server on 127.0.0.1 that keeps balances, nonces, ERC-20 tokens, stakes and receipts
 * in memory, written from the app's calls (Chain.kt and DappBridge's reads). Signed transactions are
 * decoded and checked with web3j, then applied at once (each one is a block). start() points the app
 * at it through the unicrium.node setting; the caller (the start, a test) funds the wallets.
 */
package network.unicrium.wallet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigInteger
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

object ChainNode {
    const val CHAIN_ID = 592013L
    const val STAKING = "0x00000000000000000000000000000000000000ff"
    const val XUNM = "0x11b355a80f60e4334618e1021ffa2f7e42e45bed"
    const val WUNM = "0x8c78e74c9ebdc292eb794fe89131dc9e65093711"
    val GAS_PRICE: BigInteger = BigInteger.valueOf(1_000_000_000L)
    private const val UNJAIL = "554e4a4c"

    class Erc20(val symbol: String, val decimals: Int, val holders: MutableMap<String, BigInteger> = HashMap())
    class StakeState(var staked: BigInteger = BigInteger.ZERO, var unbonding: BigInteger = BigInteger.ZERO,
                     var jailed: Boolean = false, var missed: Long = 0, var pubkey: String? = null)
    class Tx(val hash: String, val from: String, val to: String, val value: BigInteger, val ok: Boolean,
             val inputLen: Int, val block: Long, val time: Long)

    private val balances = HashMap<String, BigInteger>()
    private val nonces = HashMap<String, BigInteger>()
    private val tokens = HashMap<String, Erc20>()
    private val stakes = HashMap<String, StakeState>()
    private val txs = LinkedHashMap<String, Tx>()
    private var block = 1L
    /** While true the node answers nothing but HTTP 503, as a node that is down. */
    @Volatile var down = false

    /** The node's address, also set as the unicrium.node setting. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        "http://127.0.0.1:${server.address.port}".also { System.setProperty("unicrium.node", it) }
    }

    fun start(): String { reset(); return url }

    /** Empties the chain and seeds the two ERC-20s every wallet shows. */
    @Synchronized fun reset() {
        down = false
        balances.clear(); nonces.clear(); tokens.clear(); stakes.clear(); txs.clear(); block = 1
        tokens[XUNM] = Erc20("XUNM", 18)
        tokens[WUNM] = Erc20("WUNM", 18)
    }

    @Synchronized fun fund(address: String, wei: BigInteger) { balances[address.lowercase()] = balance(address) + wei }
    @Synchronized fun addToken(address: String, symbol: String, decimals: Int) { tokens[address.lowercase()] = Erc20(symbol, decimals) }
    @Synchronized fun fundToken(token: String, address: String, amount: BigInteger) {
        val t = tokens.getValue(token.lowercase()); t.holders[address.lowercase()] = tokenBalance(token, address) + amount
    }
    @Synchronized fun setStake(address: String, stake: StakeState) { stakes[address.lowercase()] = stake }

    @Synchronized fun balance(address: String): BigInteger = balances[address.lowercase()] ?: BigInteger.ZERO
    @Synchronized fun tokenBalance(token: String, address: String): BigInteger =
        tokens[token.lowercase()]?.holders?.get(address.lowercase()) ?: BigInteger.ZERO
    @Synchronized fun stake(address: String): StakeState = stakes.getOrPut(address.lowercase()) { StakeState() }
    @Synchronized fun receipt(hash: String): Tx? = txs[hash]

    private fun serve(ex: HttpExchange) {
        val (code, body) = try {
            val path = ex.requestURI.path
            when {
                down -> 503 to "{\"error\":\"node is down\"}"
                ex.requestMethod == "POST" -> 200 to rpc(JSONObject(ex.requestBody.readBytes().decodeToString())).toString()
                path.startsWith("/explorer-api/address/") ->
                    200 to explorer(path.removePrefix("/explorer-api/address/"), limit(ex.requestURI.query)).toString()
                else -> 404 to "{\"error\":\"not found\"}"
            }
        } catch (e: Exception) { 400 to JSONObject().put("error", e.message ?: "bad request").toString() }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun limit(query: String?) =
        query?.split("&")?.firstOrNull { it.startsWith("limit=") }?.removePrefix("limit=")?.toIntOrNull() ?: 25

    private fun hex(v: BigInteger) = Numeric.toHexStringWithPrefix(v)
    private fun word(v: BigInteger) = v.toString(16).padStart(64, '0')

    private fun rpc(req: JSONObject): JSONObject {
        val out = JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"))
        val p = req.optJSONArray("params") ?: JSONArray()
        return try { out.put("result", call(req.optString("method"), p) ?: JSONObject.NULL) }
        catch (e: RpcError) { out.put("error", JSONObject().put("code", e.code).put("message", e.message)) }
    }

    private class RpcError(val code: Int, message: String) : Exception(message)

    /**
     * Unlike an Ethereum JSON-RPC node, this stub ignores the block tag of eth_getBalance and
     * eth_getTransactionCount and always uses the latest state. eth_estimateGas executes nothing,
     * and a receipt holds only hash, status, block number, from and to, with no gas used or logs.
     */
    @Synchronized private fun call(method: String, p: JSONArray): Any? = when (method) {
        "eth_chainId" -> hex(BigInteger.valueOf(CHAIN_ID))
        "eth_blockNumber" -> hex(BigInteger.valueOf(block))
        "eth_gasPrice" -> hex(GAS_PRICE)
        "eth_getBalance" -> hex(balance(p.getString(0)))
        "eth_getTransactionCount" -> hex(nonces[p.getString(0).lowercase()] ?: BigInteger.ZERO)
        "eth_estimateGas" -> p.getJSONObject(0).let { hex(gasFor(it.optString("to"), it.optString("data").ifEmpty { it.optString("input") })) }
        "eth_call" -> p.getJSONObject(0).let { ethCall(it.optString("to").lowercase(), Numeric.cleanHexPrefix(it.optString("data"))) }
        "eth_sendRawTransaction" -> sendRaw(p.getString(0))
        "eth_getTransactionReceipt" -> txs[p.getString(0)]?.let { t ->
            JSONObject().put("transactionHash", t.hash).put("status", if (t.ok) "0x1" else "0x0")
                .put("blockNumber", hex(BigInteger.valueOf(t.block))).put("from", t.from).put("to", t.to)
        }
        else -> throw RpcError(-32601, "the method $method does not exist/is not available")
    }

    // Plain transfers cost 21000 gas, any call 50000.
    private fun gasFor(to: String, data: String): BigInteger =
        BigInteger.valueOf(if (to.isNotEmpty() && Numeric.cleanHexPrefix(data).isEmpty()) 21000L else 50000L)

    /**
     * No contract code runs here. An address that is not a known token gives an empty result, and
     * a token answers only three fixed selectors from its stored fields and reverts on any other,
     * where a real node would execute the contract.
     */
    private fun ethCall(to: String, data: String): String {
        val t = tokens[to] ?: return "0x"
        return "0x" + when (data.take(8)) {
            "70a08231" -> word(t.holders["0x" + data.drop(8).takeLast(40)] ?: BigInteger.ZERO)
            "313ce567" -> word(BigInteger.valueOf(t.decimals.toLong()))
            "95d89b41" -> word(BigInteger.valueOf(32)) + word(BigInteger.valueOf(t.symbol.length.toLong())) +
                Numeric.toHexStringNoPrefix(t.symbol.toByteArray()).padEnd(64, '0')
            else -> throw RpcError(3, "execution reverted")
        }
    }

    private fun sendRaw(raw: String): String {
        val tx = TransactionDecoder.decode(raw) as? SignedRawTransaction ?: throw RpcError(-32000, "transaction is not signed")
        if (tx.chainId != CHAIN_ID) throw RpcError(-32000, "invalid chain id ${tx.chainId}")
        val from = tx.from.lowercase()
        val to = Numeric.cleanHexPrefix(tx.to ?: "").let { if (it.isEmpty()) "" else "0x$it".lowercase() }
        val data = Numeric.cleanHexPrefix(tx.data ?: "")
        val nonce = nonces[from] ?: BigInteger.ZERO
        // Only the exact next nonce is taken, whereas an Ethereum node queues a transaction with a
        // higher nonce instead of refusing it.
        if (tx.nonce != nonce) throw RpcError(-32000, "nonce ${tx.nonce} is not the account's next nonce $nonce")
        val gas = gasFor(to, data)
        if (tx.gasLimit < gas) throw RpcError(-32000, "intrinsic gas too low")
        if (balance(from) < tx.value + tx.gasLimit * tx.gasPrice) throw RpcError(-32000, "insufficient funds for gas * price + value")
        nonces[from] = nonce + BigInteger.ONE
        // The fee is the fixed gas from gasFor times the signed price, not the gas a real
        // execution would use. The transaction is mined at once into a block of its own, with no
        // pending state.
        balances[from] = balance(from) - gas * tx.gasPrice
        val ok = apply(from, to, tx.value, data)
        val hash = Numeric.toHexString(Hash.sha3(Numeric.hexStringToByteArray(raw)))
        block++
        txs[hash] = Tx(hash, from, to, if (ok) tx.value else BigInteger.ZERO, ok, data.length / 2, block, System.currentTimeMillis() / 1000)
        return hash
    }

    // Applies a checked transaction; false reverts it (its fee is still paid).
    private fun apply(from: String, to: String, value: BigInteger, data: String): Boolean {
        fun move(amount: BigInteger, dest: String) { balances[from] = balance(from) - amount; balances[dest] = balance(dest) + amount }
        val token = tokens[to]
        return when {
            // A transaction with no recipient deploys nothing here: it reverts with its fee kept,
            // where an EVM node would create a contract.
            to.isEmpty() -> false
            to == STAKING -> {
                val s = stake(from)
                when {
                    data == UNJAIL -> s.jailed.also { s.jailed = false }
                    value.signum() > 0 && (data.isEmpty() || data.length == 64) -> {
                        move(value, STAKING); s.staked += value
                        if (data.isNotEmpty()) s.pubkey = "0x$data"
                        true
                    }
                    value.signum() == 0 && data.length == 64 -> {
                        val amount = BigInteger(data, 16)
                        (amount.signum() > 0 && amount <= s.staked).also { if (it) { s.staked -= amount; s.unbonding += amount } }
                    }
                    else -> false
                }
            }
            token != null -> {
                if (value.signum() != 0 || !data.startsWith("a9059cbb") || data.length < 136) return false
                val dest = "0x" + data.substring(32, 72)
                val amount = BigInteger(data.substring(72, 136), 16)
                val have = token.holders[from] ?: BigInteger.ZERO
                (amount <= have).also { if (it) { token.holders[from] = have - amount; token.holders[dest] = (token.holders[dest] ?: BigInteger.ZERO) + amount } }
            }
            else -> { move(value, to); true }
        }
    }

    @Synchronized private fun explorer(address: String, limit: Int): JSONObject {
        val a = address.lowercase()
        val s = stake(a)
        val holdings = JSONArray()
        for ((addr, t) in tokens) t.holders[a]?.takeIf { it.signum() > 0 }?.let {
            holdings.put(JSONObject().put("token", addr).put("symbol", t.symbol).put("decimals", t.decimals).put("balance", hex(it)))
        }
        val mine = txs.values.filter { it.from == a || it.to == a }.reversed()
        val list = JSONArray()
        for (t in mine.take(limit)) list.put(JSONObject().put("hash", t.hash).put("from_addr", t.from).put("to_addr", t.to)
            .put("value", t.value.toString()).put("timestamp", t.time).put("status", if (t.ok) 1 else 0).put("input_len", t.inputLen))
        val stake = JSONObject().put("staked", hex(s.staked)).put("unbonding", hex(s.unbonding))
            .put("jailed", s.jailed).put("missedBlocks", s.missed)
        s.pubkey?.let { stake.put("consensusPubkey", it) }
        return JSONObject().put("balance", hex(balance(a))).put("stake", stake)
            .put("tokenHoldings", holdings).put("txs", list).put("txCount", mine.size)
    }
}
