/*
 * Hands the account address to activity.copy with the label address.
 */
package network.unicrium.wallet

internal class WalletScreenCopyAddress(private val activity: MainActivity, private val account: Account) :
    Function0<Unit> {
    override fun invoke() {
        activity.copy("address", account.address)
    }
}
