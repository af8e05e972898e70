/*
 * Handles dismissal by clearing the pending transaction, but only when no send is running, so an
 * in-flight send keeps its confirmation.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import java.math.BigInteger

internal class ConfirmDismissAction(
    private val sendingState: MutableState<Boolean>,
    private val confirmState: MutableState<Triple<String, BigInteger, String>?>
) : () -> Unit {
    override fun invoke() {

                    if (!sendingState.value) confirmState.value = null

    }
}
