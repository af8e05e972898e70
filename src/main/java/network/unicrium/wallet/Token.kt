/*
 * A token balance with its decimals, listed in Overview and optionally named by Send.
 */
package network.unicrium.wallet

import java.math.BigInteger

data class Token(val address: String, val symbol: String, val decimals: Int, val balance: BigInteger)
