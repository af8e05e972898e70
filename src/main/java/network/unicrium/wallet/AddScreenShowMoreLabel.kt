/*
 * Row content for the show-more button that swaps its label while busyState is true.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AddScreenShowMoreLabel(
    private val busyState: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
                            // Reading busyState here makes the label recompose when that state
                            // changes.
                            Text(if (busyState.value) "Reading…" else "Show 5 more addresses")
                        }
}
