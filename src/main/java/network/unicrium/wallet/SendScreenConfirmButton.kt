/*
 * Renders a Send text button that is disabled while sending is true. Its click handler is kept
 * across recompositions and is given the shared confirm state.
 */
package network.unicrium.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.math.BigInteger

internal class SendScreenConfirmButton(
    private val sending: MutableState<Boolean>,
    private val confirm: MutableState<Triple<String, BigInteger, String>?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        TextButton(onClick = remember { SendScreenConfirmClick(confirm) }, enabled = !sending.value) {
            Text("Send")
        }
    }
}
