/*
 * Text field callback that stores each edit in pubkey with surrounding whitespace trimmed.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class StakePubkeyChanged(
    private val pubkey: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        pubkey.value = it.trim()
    }
}
