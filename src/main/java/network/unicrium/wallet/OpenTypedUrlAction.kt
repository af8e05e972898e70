package network.unicrium.wallet

import androidx.compose.runtime.MutableState

/** Open the typed URL in the tab browser, adding https:// when it is
 *  missing and upgrading http:// to https://. */
class OpenTypedUrlAction(
    private val activity: MainActivity,
    private val index: Int,
    private val urlState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val url = if (urlState.value.startsWith("https://")) urlState.value
            else "https://" + urlState.value.removePrefix("http://")
        if (urlState.value.isNotBlank()) activity.setScreen(Screen.Browser(index, url))
    }
}
