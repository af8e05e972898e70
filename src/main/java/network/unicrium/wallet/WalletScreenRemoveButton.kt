/*
 * Renders the Remove confirmation button in the error colour; clicking it runs
 * WalletScreenRemoveButtonClick with the remove flag.
 */
package network.unicrium.wallet

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WalletScreenRemoveButton(private val remove: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // remember keeps the first handler instance, bound to the remove state given at that time.
        TextButton(onClick = remember { WalletScreenRemoveButtonClick(remove) }) {
            Text(
                "Remove",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
