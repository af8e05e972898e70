/*
 * Each call adds one to the shared Int, so observers always see a change.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

/** "Refresh": raises the refresh counter. */
internal class WalletRefreshAction(private val refresh: MutableState<Int>) : () -> Unit {
    override operator fun invoke() {
        refresh.value += 1
    }
}
