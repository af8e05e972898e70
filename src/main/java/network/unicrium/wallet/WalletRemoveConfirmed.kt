/*
 * Deletes the account at the given index, saves the list, then returns to the Accounts screen.
 */
package network.unicrium.wallet

internal class WalletRemoveConfirmed(private val activity: MainActivity,
                                    private val index: Int) : () -> Unit {
    override operator fun invoke() {
        activity.accounts.removeAt(index)
        activity.saveAccounts()
        activity.setScreen(Screen.Accounts)
    }
}
