/*
 * Closes the add-token dialog by setting the shared addToken flag to false.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenAddTokenCancel(private val addToken: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        addToken.value = false
    }
}
