/*
 * Opens the wallet dropdown menu by setting the shared menu flag true.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenMenuOpen(private val menu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menu.value = true
    }
}
