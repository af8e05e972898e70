/*
 * Draws the part of the dapps screen where a user types any URL and opens it in the tab's browser.
 * The text field writes trimmed input into urlState. The Open button reads that same state when
 * tapped, so it sees whatever was typed last.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class DappsScreenContent(
    private val activity: MainActivity,
    private val urlState: MutableState<String>,
    private val index: Int,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Another site", fontWeight = FontWeight.Bold)
        // remember keeps one DappUrlField across recompositions instead of making a new handler
        // each time.
        OutlinedTextField(
            value = urlState.value,
            onValueChange = remember { DappUrlField(urlState) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            label = { Text("URL") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        // A new action is built on each recomposition, but it reads urlState only when tapped, so
        // it opens the latest text.
        activity.GhostButton("Open", onClick = OpenTypedUrlAction(activity, index, urlState))
        Text(
            "Only connect to sites you trust. Every signature and payment asks you first.",
            modifier = Modifier.padding(top = 6.dp),
            color = Muted,
            fontSize = 12.sp,
        )
    }
}
