/*
 * Clears the pending transaction unconditionally, unlike ConfirmDismissAction, which keeps it
 * while a send runs.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import java.math.BigInteger

internal class ConfirmClearAction(
    private val confirmState: MutableState<Triple<String, BigInteger, String>?>
) : () -> Unit {
    override fun invoke() {

                            confirmState.value = null

    }
}
