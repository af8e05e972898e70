/*
 * Builds the send screen for the native UNM coin or a token, together with the review step that
 * comes before sending. SendScreen keeps the form states and hands them to
 * SendScreenColumnContent. SendScreenReview validates the form, sets confirm to the transaction
 * triple and fetches its fee. While confirm is non-null, a dialog shows the recipient and fee, and
 * SendButtonContent does the sending. Once done holds a transaction hash, the form is replaced by
 * the status and the hash.
 */
package network.unicrium.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MainActivity.SendScreen(i: Int, token: Token?) {
    // An index that is no longer in accounts draws nothing.
    val account = accounts.getOrNull(i) ?: return
    // Without a token, the screen sends the native coin and uses 18 decimals.
    val symbol = token?.symbol ?: "UNM"
    val decimals = token?.decimals ?: 18
    val to = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // The pending transaction as (to, value, data). A non-null value opens the confirmation
    // dialog.
    val confirm = remember { mutableStateOf<Triple<String, BigInteger, String>?>(null) }
    val fee = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val scan = rememberLauncherForActivityResult(ScanContract(), SendScreenScanResult(to))
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Send $symbol", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // done holds the hash once sending has finished; until then the form is shown.
        val hash = done.value
        if (hash == null) SendScreenColumnContent(account, this@SendScreen, to, scan, amount, symbol, token, decimals, status, scope, confirm, fee)
        else {
            // A status starting with "Sent" is shown in the Ok colour, and any other status in
            // GoldB.
            Text(status.value, color = if (status.value.startsWith("Sent")) Ok else GoldB, fontSize = 18.sp, modifier = Modifier.padding(vertical = 8.dp))
            Text("Transaction", color = Muted, fontSize = 13.sp)
            Mono(hash, 13)
            GoldButton("Back to the wallet") { setScreen(Screen.Wallet(i)) }
        }
    }
    // The dialog's fee line shows "…" until the fee state is filled in.
    confirm.value?.let { c ->
        AlertDialog(
            onDismissRequest = ConfirmDismissAction(sending, confirm),
            title = { SendScreenConfirmText(symbol, amount)() },
            text = { Text("To ${to.value.trim()}\nNetwork fee: up to ${fee.value ?: "…"} UNM") },
            confirmButton = { SendButtonContent(fee, sending, this, scope, account, c, status, done, confirm) },
            dismissButton = { TextButton(ConfirmClearAction(confirm)) { Text("Cancel") } },
        )
    }
}

// Checks the form; a good one opens the confirmation as (to, value, data) and fetches its fee.
internal fun SendScreenReview(
    decimals: Int, token: Token?, scope: CoroutineScope, amount: MutableState<String>, to: MutableState<String>,
    status: MutableState<String>, confirm: MutableState<Triple<String, BigInteger, String>?>,
    fee: MutableState<String?>, account: Account,
) {
    val dest = to.value.trim()
    // parseAmount returns null for an amount it rejects. The checks run in order and only the
    // first problem is reported, so a bad address hides a blank amount.
    val v = Chain.parseAmount(amount.value, decimals)
    status.value = when {
        !Chain.isAddress(dest) -> "Enter the recipient's address (0x and 40 hex characters)."
        amount.value.isBlank() -> "Enter an amount."
        v == null -> "Enter an amount above 0 with at most $decimals decimals."
        else -> ""
    }
    // v is tested again because the status text alone does not make v non-null for the code below.
    if (v == null || status.value.isNotEmpty()) return
    // A native send carries the amount as value, with data "0x". A token send goes to the token
    // contract with value 0 and the ERC-20 transfer call as data.
    val tx = if (token == null) Triple(dest, v, "0x") else Triple(token.address, BigInteger.ZERO, Chain.erc20Transfer(dest, v))
    // The fee is cleared before the dialog opens, so it shows "…" rather than an earlier fee until
    // the new one arrives.
    fee.value = null
    confirm.value = tx
    scope.launch {
        // The fee is formatted from 18 decimals, showing up to 8. On failure the dialog closes and
        // the error goes to status.
        try { fee.value = Chain.fmt(Chain.fee(account.address, tx.first, tx.second, tx.third), 18, 8) }
        catch (e: Exception) { confirm.value = null; status.value = "Could not get the fee: ${e.message}" }
    }
}

// The amount field's action for a token: the whole balance.
@Composable
internal fun AmountQuickActions(token: Token, decimals: Int, amount: MutableState<String>) =
    TextButton({ amount.value = Chain.fmt(token.balance, decimals, decimals) }) { Text("Max", color = Gold) }

// The thinner confirm button's click: SendButtonContent does the sending, this one closes the confirmation.
internal typealias SendScreenConfirmClick = ConfirmClearAction
