/*
 * Shows the Send button's text, switching to a progress label while sendingState is true.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SendButtonLabel(sendingState: MutableState<Boolean>) {
    Text(if (sendingState.value) "Sending…" else "Send")
}
