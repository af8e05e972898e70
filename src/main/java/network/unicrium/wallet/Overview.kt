package network.unicrium.wallet

import java.math.BigInteger

// ---- data --------------------------------------------------------------------

data class Overview(
    val balance: BigInteger, val stake: Stake, val tokens: List<Token>,
    val txs: List<Tx>, val txCount: Long,
)
