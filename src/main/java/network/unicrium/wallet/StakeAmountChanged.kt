/*
 * Text field callback that stores every edit in amount exactly as typed.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class StakeAmountChanged(
    private val amount: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        amount.value = it
    }
}
