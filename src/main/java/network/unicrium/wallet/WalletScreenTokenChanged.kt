/*
 * Text-change callback that copies each new field value into the shared state t.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenTokenChanged(private val t: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(it: String) {
        t.value = it
    }
}
