/*
 * Draws a Cancel text button whose click only resets the shared rename flag to false; it saves no
 * name.
 */
package network.unicrium.wallet

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WalletRenameButton(private val rename: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(onClick = {
            rename.value = false
        }) { Text("Cancel") }
    }
}
