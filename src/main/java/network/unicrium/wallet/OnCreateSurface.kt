/*
 * Renders the activity's App composable inside a Surface that fills all available space with the
 * Navy color, packaged as composable content.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class OnCreateSurface(private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Surface(modifier = Modifier.fillMaxSize(), color = Navy) {
            activity.App()
        }
    }
}
