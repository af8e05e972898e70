/*
 * Closes the dropdown, then asks the activity to open the explorer page for this account, passing
 * address.html with the address as parameter a.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenExplorerClick(
    private val activity: MainActivity,
    private val account: Account,
    private val menu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        activity.openExplorer("address.html?a=${account.address}")
    }
}
