/*
 * Closes the wallet dropdown menu by setting the shared menu flag false.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenMenuClose(private val menu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
    }
}
