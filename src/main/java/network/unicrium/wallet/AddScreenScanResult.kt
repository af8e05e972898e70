package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult

// Puts a scanned code into the key field in key mode (1), else into the phrase field.
internal class AddScreenScanResult(
    private val mode: MutableState<Int>,
    private val key: MutableState<String>,
    private val phrase: MutableState<String>) : (ScanIntentResult) -> Unit {
  override fun invoke(it: ScanIntentResult) {
    val contents = it.contents
    // A cancelled scan gives null contents and leaves both fields unchanged. Scanned text is
    // trimmed before it is stored.
    if (contents != null) {
      if (mode.value == 1) {
        key.value = contents.trim()
      } else {
        phrase.value = contents.trim()
      }

    }
  }
}
