/*
 * Shows a private-key warning and keeps the key hidden until the user taps Show, which sets the
 * shared shown flag. After that the key is drawn with Mono and a Copy button appears. Both
 * branches read shown.value, so one flip redraws the column.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ShowKeyColumnContent(
    private val activity: MainActivity,
    private val account: Account,
    private val shown: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        Text(
            "Anyone with this key controls the wallet. Never type it into a website or send it to anyone, including people who say they are from Unicrium.",
            color = Bad,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(12.dp))
        if (shown.value) {
            activity.Mono(account.key, 14)
        } else {
            // remember keeps one ShowKeyRevealClick across recompositions. It only sets shown to
            // true, so this column gives no way to hide the key again.
            activity.GhostButton("Show", onClick = remember { ShowKeyRevealClick(shown) })
        }
        if (shown.value) {
            Spacer(Modifier.height(10.dp))
            activity.GhostButton("Copy", onClick = ShowKeyCopyClick(activity, account))
        }
    }
}
