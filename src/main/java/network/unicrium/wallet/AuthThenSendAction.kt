/*
 * Runs once authentication has called back. It marks a send as in progress and launches
 * SendTransactionCoroutine in the given scope, which resets sendingState and confirmState when it
 * finishes.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigInteger

internal class AuthThenSendAction(
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val account: Account,
    private val tx: Triple<String, BigInteger, String>,
    private val statusState: MutableState<String>,
    private val doneState: MutableState<String?>,
    private val confirmState: MutableState<Triple<String, BigInteger, String>?>
) : () -> Unit {
    override fun invoke() {
        // This is set before launching, so the Send button is disabled and ConfirmDismissAction
        // ignores dismissals even before the coroutine starts running.
        sendingState.value = true
        scope.launch { SendTransactionCoroutine(account, tx, statusState, doneState, sendingState, confirmState).run(this) }
    }
}
