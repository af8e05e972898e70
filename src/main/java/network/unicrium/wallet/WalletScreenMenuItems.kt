/*
 * Builds the five entries of the wallet's dropdown menu, each wired to a click handler that first
 * clears the menu flag. Rename, Add token and Remove only flip dialog flags. Show private key goes
 * through activity authentication, and View in explorer opens the explorer for the account.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class WalletScreenMenuItems(
    private val menu: MutableState<Boolean>,
    private val rename: MutableState<Boolean>,
    private val activity: MainActivity,
    private val index: Int,
    private val addToken: MutableState<Boolean>,
    private val account: Account,
    private val remove: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(dropdownMenu: ColumnScope) {
        DropdownMenuItem(
            text = { Text("Rename") },
            onClick = remember { WalletScreenRenameClick(menu, rename) }
        )
        // Handlers that hold only states are remembered once; the two that hold the activity with
        // index or account are rebuilt on every recomposition, so they use this instance's current
        // values.
        DropdownMenuItem(
            text = { Text("Show private key") },
            onClick = WalletScreenShowKeyClick(activity, menu, index)
        )
        DropdownMenuItem(
            text = { Text("Add token") },
            onClick = remember { WalletScreenAddTokenClick(menu, addToken) }
        )
        DropdownMenuItem(
            text = { Text("View in explorer") },
            onClick = WalletScreenExplorerClick(activity, account, menu)
        )
        DropdownMenuItem(
            text = { Text("Remove wallet", color = MaterialTheme.colorScheme.error) },
            onClick = remember { WalletScreenRemoveClick(menu, remove) }
        )
    }
}
