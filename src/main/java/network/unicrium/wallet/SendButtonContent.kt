/*
 * Renders the Send button for a reviewed transaction, labelled by SendButtonLabel, and runs
 * ConfirmAuthAction on click.
 */
package network.unicrium.wallet

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

@Composable
internal fun SendButtonContent(
    feeState: MutableState<String?>,
    sendingState: MutableState<Boolean>,
    activity: MainActivity,
    scope: CoroutineScope,
    account: Account,
    tx: Triple<String, BigInteger, String>,
    statusState: MutableState<String>,
    doneState: MutableState<String?>,
    confirmState: MutableState<Triple<String, BigInteger, String>?>
) {
    // The button is enabled only when feeState is non-null and no send is running. Once
    // sendingState turns true, further clicks cannot start another transaction until
    // SendTransactionCoroutine resets it.
    TextButton(
                            ConfirmAuthAction(activity, scope, sendingState, account, tx, statusState, doneState, confirmState),
                            enabled = feeState.value != null && !sendingState.value
                        ) { SendButtonLabel(sendingState) }
}
