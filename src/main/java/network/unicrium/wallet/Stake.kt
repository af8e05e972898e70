/*
 * Staking status of a wallet, which each Overview carries.
 */
package network.unicrium.wallet

import java.math.BigInteger

data class Stake(val staked: BigInteger, val unbonding: BigInteger, val jailed: Boolean, val missed: Long, val pubkey: String?)
