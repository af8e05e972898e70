/*
 * Remove wallet menu action: closes the dropdown, then sets the remove flag true.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenRemoveClick(
    private val menu: MutableState<Boolean>,
    private val remove: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        remove.value = true
    }
}
