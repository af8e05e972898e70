/*
 * Sets the shared remove flag to false; anything reading that state recomposes on the change.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

/** Closes the remove dialog. */
internal class WalletCloseRemove(private val remove: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        remove.value = false
    }
}
