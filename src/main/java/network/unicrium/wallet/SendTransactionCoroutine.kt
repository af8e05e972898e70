/*
 * Submits a confirmed transfer and follows it until a receipt outcome, reporting through shared
 * Compose state. The three tx values are passed to Chain.send in order. doneState receives the
 * hash, statusState receives the progress text, and sendingState and confirmState are reset at the
 * end.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

internal class SendTransactionCoroutine(
    private val account: Account,
    private val tx: Triple<String, BigInteger, String>,
    private val statusState: MutableState<String>,
    private val doneState: MutableState<String?>,
    private val sendingState: MutableState<Boolean>,
    private val confirmState: MutableState<Triple<String, BigInteger, String>?>
) {
    suspend fun run(scope: CoroutineScope) {

                    try {
                        val hash = Chain.send(
                            account.key,
                            tx.first,
                            tx.second,
                            tx.third)
                        statusState.value =
                            "Waiting for the block…"
                        // The hash is published before the receipt wait, so doneState keeps it
                        // even if waiting throws or stays pending.
                        doneState.value = hash
                        val ok = Chain.waitReceipt(hash)
                        // The nullable result maps to three outcomes, and null counts as still
                        // pending, not as failure.
                        statusState.value = when (ok) {
                            true -> "Sent"
                            false -> "Failed on chain"
                            null -> "Sent, still pending"
                        }
                    } catch (e: Exception) {
                        // Failures from both sending and waiting land here. A failure during
                        // waitReceipt leaves the hash already set in doneState.
                        statusState.value = "Failed: ${e.message}"
                    }
                    // This runs after both success and a caught failure, re-enabling Send and
                    // closing the confirmation.
                    sendingState.value = false
                    confirmState.value = null

    }
}
