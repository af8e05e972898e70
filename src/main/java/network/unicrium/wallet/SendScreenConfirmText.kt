/*
 * Shows the confirmation question with the current amount text and sym. The text updates whenever
 * the shared amount state changes.
 */
package network.unicrium.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SendScreenConfirmText(
    private val sym: String,
    private val amount: MutableState<String>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Text("Send ${amount.value} $sym?")
    }
}
