/*
 * Resets the shared rename flag to false each time it is invoked.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

private class WalletCloseRename(private val rename: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        rename.value = false
    }
}
