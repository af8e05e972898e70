/*
 * Lays out the send form: a sender line, a recipient field with a scan button, an amount field
 * with optional token quick actions, a status line and a Review button. The text fields write the
 * raw input straight into toState and amountState without parsing or checking it. Pressing Review
 * hands that state, together with decimals, token, confirmState and feeState, to SendScreenReview.
 */
package network.unicrium.wallet

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

@Composable
internal fun ColumnScope.SendScreenColumnContent(
    account: Account,
    activity: MainActivity,
    toState: MutableState<String>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    amountState: MutableState<String>,
    symbol: String,
    token: Token?,
    decimals: Int,
    statusState: MutableState<String>,
    scope: CoroutineScope,
    confirmState: MutableState<Triple<String, BigInteger, String>?>,
    feeState: MutableState<String?>
) {
    Text("From ${account.name} (${activity.short(account.address)})", fontSize = 13.sp, color = Muted)
    OutlinedTextField(
        toState.value,
        { toState.value = it },
        label = { Text("Recipient") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        trailingIcon = {
            IconButton({
                // Starts the scanner with an empty prompt, no beep and locked orientation. The
                // scanned text reaches the form only through the callback scanLauncher was
                // registered with, not here.
                scanLauncher.launch(
                    ScanOptions().setPrompt("").setBeepEnabled(false).setOrientationLocked(true)
                )
            }) { Text("▦", fontSize = 18.sp, color = Gold) }
        }
    )
    // The decimal keyboard only shapes typing; any text, including an empty string, is stored
    // unchanged in amountState. Quick actions appear only when token is non-null, with decimals
    // passed along for them.
    OutlinedTextField(
        amountState.value,
        { amountState.value = it },
        label = { Text("Amount ($symbol)") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        trailingIcon = { if (token != null) AmountQuickActions(token, decimals, amountState) }
    )
    // The status line takes no space when empty, and every non-empty message is drawn in the Bad
    // colour.
    if (statusState.value.isNotEmpty()) Text(statusState.value, color = Bad, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    Spacer(Modifier.height(8.dp))
    // Nothing is sent from this screen; Review only passes the current form state to
    // SendScreenReview.
    activity.GoldButton("Review") { SendScreenReview(decimals, token, scope, amountState, toState, statusState, confirmState, feeState, account) }
}
