/*
 * Rename menu action: closes the dropdown first, then sets the rename flag true.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenRenameClick(
    private val menu: MutableState<Boolean>,
    private val rename: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        rename.value = true
    }
}
