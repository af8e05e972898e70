/*
 * One wallet's name, address and key; addresses are compared case-insensitively to reject
 * duplicates.
 */
package network.unicrium.wallet

data class Account(
    val name: String,
    val address: String,
    val key: String,
)
