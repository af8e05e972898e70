/*
 * Passes the activity's App composable on as a reusable content lambda.
 */
package network.unicrium.wallet

import androidx.compose.runtime.Composable

private class OnCreateAppContent(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.App()
    }
}
