/*
 * Single-line outlined field for the token contract address, reading from t and writing edits back
 * to t through WalletScreenTokenChanged.
 */
package network.unicrium.wallet

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WalletScreenTokenField(private val t: MutableState<String>) {
    @Composable
    operator fun invoke() {
        OutlinedTextField(
            value = t.value,
            onValueChange = remember { WalletScreenTokenChanged(t) },
            singleLine = true,
            label = { Text("Token contract address (0x...)") }
        )
    }
}
