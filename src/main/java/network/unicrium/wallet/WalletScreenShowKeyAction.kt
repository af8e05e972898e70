/*
 * Switches the activity to the ShowKey screen for the wallet at index.
 */
package network.unicrium.wallet

internal class WalletScreenShowKeyAction(private val activity: MainActivity, private val index: Int) :
    Function0<Unit> {
    override fun invoke() {
        activity.setScreen(Screen.ShowKey(index))
    }
}
