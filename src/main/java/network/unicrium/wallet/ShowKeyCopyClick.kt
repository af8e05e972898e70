/*
 * Click handler that copies the account's key through activity.copy, passing true.
 */
package network.unicrium.wallet

internal class ShowKeyCopyClick(
    private val activity: MainActivity,
    private val account: Account,
) : Function0<Unit> {
    override fun invoke() {
        activity.copy("private key", account.key, true)
    }
}
