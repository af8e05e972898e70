/*
 * Click handler that sets shown to true and never resets it.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class ShowKeyRevealClick(
    private val shown: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        shown.value = true
    }
}
