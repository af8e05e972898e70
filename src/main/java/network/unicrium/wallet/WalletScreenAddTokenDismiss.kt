/*
 * Dismiss handler for the add-token dialog; it clears addToken, the same as Cancel.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenAddTokenDismiss(private val addToken: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        addToken.value = false
    }
}
