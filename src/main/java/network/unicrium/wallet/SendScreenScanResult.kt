/*
 * Copies the first 0x address with 40 hex digits found anywhere in a scan's text into to. A null
 * scan or no match leaves to unchanged.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult

internal class SendScreenScanResult(
    private val to: MutableState<String>,
) : Function1<ScanIntentResult, Unit> {
    override fun invoke(result: ScanIntentResult) {
        val text = result.contents ?: return
        val m = Regex("0x[0-9a-fA-F]{40}").find(text)
        if (m != null) to.value = m.value
    }
}
