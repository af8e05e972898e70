package network.unicrium.wallet

import java.math.BigInteger

// An on-chain transaction
data class Tx(val hash: String, val from: String, val to: String?, val value: BigInteger,
              val time: Long, val ok: Boolean, val contractCall: Boolean)
