/*
 * Draws a single-line outlined text field bound to shared name state; each edit writes the text
 * back, which the field then shows.
 */
package network.unicrium.wallet

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WalletNameField(private val name: MutableState<String>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = name.value,
            onValueChange = {
                name.value = it
            },
            singleLine = true,
        )
    }
}
