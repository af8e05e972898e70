package network.unicrium.wallet

import androidx.compose.runtime.MutableState

/** Track the text field's trimmed value in the caller-provided state. */
class DappUrlField(
    private val urlState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The field displays this trimmed value, so a typed trailing space disappears at once.
        urlState.value = it.trim()
    }
}
