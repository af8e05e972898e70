/*
 * Draws one Tab per label, marking the one whose position equals the shared tab state as selected.
 */
package network.unicrium.wallet

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The wallet's three tabs: tokens / history / staking. */
internal class WalletTabsContent(private val tab: MutableState<Int>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val tabs = listOf("Tokens", "Activity", "Stake")
        // A click stores the tab's index, e.g. Stake sets 2, which re-selects it on recomposition.
        tabs.forEachIndexed { i, label ->
            Tab(selected = tab.value == i, onClick = { tab.value = i },
                text = { Text(label) })
        }
    }
}
