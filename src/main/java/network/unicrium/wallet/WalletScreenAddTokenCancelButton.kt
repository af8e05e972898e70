/*
 * Renders the Cancel button of the add-token dialog, which clears the addToken flag when clicked.
 */
package network.unicrium.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WalletScreenAddTokenCancelButton(private val addToken: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // remember keeps one callback across recompositions, tied to the addToken state given at
        // first composition.
        TextButton(onClick = remember { WalletScreenAddTokenCancel(addToken) }) { Text("Cancel") }
    }
}
