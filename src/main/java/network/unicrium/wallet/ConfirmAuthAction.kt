/*
 * Handles a click on the Send button by asking the activity to authenticate with a fixed prompt.
 * It passes an AuthThenSendAction as the callback, so nothing is marked as sending or submitted
 * until activity.auth invokes it.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

internal class ConfirmAuthAction(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val account: Account,
    private val tx: Triple<String, BigInteger, String>,
    private val statusState: MutableState<String>,
    private val doneState: MutableState<String?>,
    private val confirmState: MutableState<Triple<String, BigInteger, String>?>
) : () -> Unit {
    override fun invoke() {

                            activity.auth("Confirm the payment",
                                AuthThenSendAction(scope, sendingState, account, tx, statusState, doneState, confirmState))

    }
}
