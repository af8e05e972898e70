/*
 * Writes each received text into the shared name state, replacing its value.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

private class WalletNameFieldChange(private val name: MutableState<String>) : (String) -> Unit {
    override operator fun invoke(it: String) {
        name.value = it
    }
}
