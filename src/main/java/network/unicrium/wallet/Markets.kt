package network.unicrium.wallet

import java.math.BigInteger

// A wallet's balances as refresh last read them.
data class Balances(val native: BigInteger)

// Display prices; none are fetched unless the price oracle is turned on.
class Prices {
    companion object { fun load() = Prices() }
}

// Reference prices; NaN or 0 until an oracle has answered.
@Volatile var RIN_USD = 0.0
@Volatile var RUSD_EUR = Double.NaN

// Hyperliquid spot pairs and the market built for one of them.
object HlSdk {
    class Pair(val id: String, val base: String)
    class Market(val base: String, val mid: Double, val sz: Double)
    val PAIRS = listOf(Pair("RIN/USDC", "RIN"))
}

// Oracle mids per pair id and size steps per base coin; empty until an oracle has answered.
class HlOracle(private val mids: Map<String, Double>, private val sizes: Map<String, Double>) {
    fun midUnit(id: String) = mids[id] ?: 0.0
    fun sz(base: String) = sizes[base] ?: 0.0
    companion object { fun load() = HlOracle(emptyMap(), emptyMap()) }
}
