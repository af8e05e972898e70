/*
 * Menu action that closes the dropdown first, then opens the add-token dialog by setting addToken
 * true.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenAddTokenClick(
    private val menu: MutableState<Boolean>,
    private val addToken: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        addToken.value = true
    }
}
