/*
 * Renders three account screens, each finding the account by index in accounts and drawing nothing
 * when the index is out of range. The wallet screen keeps its UI state in remembered
 * MutableStates: tab, menu and dialog flags, text fields and a refresh counter. One effect reloads
 * the overview whenever the address or that counter changes. The buttons, the menu and the dialogs
 * work only by flipping those states or calling setScreen. Most actions are small callable classes
 * built around the states they change, so a dialog opens by setting its flag and closes when its
 * own handler clears it. The receive screen shows the address as a QR code, and the key screen
 * keeps the key hidden behind a flag.
 */
package network.unicrium.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.math.BigInteger

@Composable
fun MainActivity.WalletScreen(i: Int) {
    // If the index no longer points at an account, for example right after a removal, the screen
    // returns at once and draws nothing.
    val account = accounts.getOrNull(i) ?: return
    val overview = remember {
        // This all-zero overview is shown until the first load completes, so the balance reads 0
        // and the token and transaction lists are empty.
        mutableStateOf(Overview(BigInteger.ZERO, Stake(BigInteger.ZERO, BigInteger.ZERO, false, 0, null), emptyList(), emptyList(), 0))
    }
    val err = remember { mutableStateOf("") }
    val refresh = remember { mutableStateOf(0) }
    val tab = remember { mutableStateOf(0) }
    val menu = remember { mutableStateOf(false) }
    val rename = remember { mutableStateOf(false) }
    val addToken = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf(false) }
    // The name is seeded from the account only on first composition, because remember has no key.
    // Later renames elsewhere don't reset it while the screen stays composed.
    val name = remember { mutableStateOf(account.name) }
    val token = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val pubkey = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The effect is keyed on both the address and the refresh counter. Bumping refresh.value
    // cancels any running load and starts a new one, which writes into overview and err.
    LaunchedEffect(account.address, refresh.value) { loadWalletOverview(account, this@WalletScreen, overview, err) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(account.name, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Box {
                IconButton(WalletScreenMenuOpen(menu)) { Icon(Icons.Default.MoreVert, "Menu") }
                DropdownMenu(menu.value, WalletScreenMenuClose(menu)) {
                    // WalletScreenMenuItems returns a lambda, which is invoked with the
                    // DropdownMenu's column scope so that its items are laid out inside the menu.
                    WalletScreenMenuItems(menu, rename, this@WalletScreen, i, addToken, account, remove)(this)
                }
            }
        }
        Text(short(account.address), color = Muted, fontSize = 13.sp)
        Text("${Chain.fmt(overview.value.balance)} UNM", fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
        // An empty err means no error, so the line appears only while a message is set.
        if (err.value.isNotEmpty()) Text(err.value, color = Bad, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(WalletScreenCopyAddress(this@WalletScreen, account)) { Text("Copy address") }
            TextButton(WalletRefreshAction(refresh)) { Text("Refresh") }
        }
        // A null token opens the send screen without a preset token, whereas a token row below
        // passes its own token.
        GoldButton("Send") { setScreen(Screen.Send(i, null)) }
        GhostButton("Receive") { setScreen(Screen.Receive(i)) }
        GhostButton("dApps") { setScreen(Screen.Dapps(i)) }
        TabRow(tab.value, Modifier.padding(top = 12.dp)) { WalletTabsContent(tab)() }
        // Tab 0 lists tokens, tab 1 lists transactions, and any other index shows staking.
        when (tab.value) {
            0 -> for (t in overview.value.tokens) Row(
                Modifier.fillMaxWidth().clickable { setScreen(Screen.Send(i, t)) }.padding(vertical = 10.dp)) {
                Text(t.symbol, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(Chain.fmt(t.balance, t.decimals))
            }
            1 -> {
                Text("${overview.value.txCount} transactions", color = Muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                for (t in overview.value.txs) Column(Modifier.padding(vertical = 6.dp)) {
                    // Addresses are compared ignoring case, so a checksummed "0xAbC…" and a
                    // lower-case "0xabc…" both count as this wallet's outgoing transaction.
                    val out = t.from.equals(account.address, true)
                    // A null recipient is labelled as a new contract. The line is coloured by the
                    // transaction's ok flag, not by its direction.
                    Text((if (out) "Sent to ${t.to?.let(::short) ?: "new contract"}" else "Received from ${short(t.from)}") +
                        (if (t.contractCall) " (contract call)" else ""), color = if (t.ok) Ok else Bad)
                    Text("${Chain.fmt(t.value)} UNM · ${short(t.hash)}", color = Muted, fontSize = 12.sp)
                }
            }
            else -> {
                StakeTabContent(overview.value.stake, this@WalletScreen)(this)
                // The trailing lambda increments the refresh counter, which reruns the overview
                // load after a staking action.
                StakeTabContent(overview.value.stake, this@WalletScreen, amount, pubkey, busy, scope, account) { refresh.value++ }
            }
        }
        WalletScreenRemoveButton(remove)()
    }
    // The dialogs sit outside the scrolling column so that they overlay the whole screen. Each one
    // is shown only while its flag is true.
    if (rename.value) AlertDialog(
        onDismissRequest = WalletRenameDismiss(rename),
        title = { Text("Rename the wallet") },
        text = { WalletNameField(name)() },
        confirmButton = { TextButton(WalletRenameConfirm(this, i, account, name, rename)) { Text("Save") } },
        dismissButton = { WalletRenameButton(rename)() },
    )
    if (addToken.value) AlertDialog(
        onDismissRequest = WalletScreenAddTokenDismiss(addToken),
        title = { Text("Add a token") },
        text = { WalletScreenTokenField(token)() },
        confirmButton = { TextButton(WalletScreenAddTokenSubmit(this, token, addToken, refresh)) { Text("Add") } },
        dismissButton = { WalletScreenAddTokenCancelButton(addToken)() },
    )
    if (remove.value) AlertDialog(
        onDismissRequest = walletRemoveDismiss(remove),
        title = { Text("Remove this wallet?") },
        text = { Text("Its key is deleted from this phone. Without its recovery phrase or key it can't be restored.") },
        confirmButton = { TextButton(WalletRemoveRequest(this, remove, i)) { Text("Yes, remove", color = Bad) } },
        dismissButton = { TextButton(WalletCloseRemove(remove)) { Text("Cancel") } },
    )
}

// The remove button raises the remove dialog.
internal class WalletScreenRemoveButtonClick(private val remove: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { remove.value = true }
}

@Composable
fun MainActivity.ReceiveScreen(i: Int) {
    val account = accounts.getOrNull(i) ?: return
    // The bitmap is keyed on the address, so the 512×512 encoding is redone only when the address
    // changes. It is drawn scaled to 240 dp.
    val qr = remember(account.address) { BarcodeEncoder().encodeBitmap(account.address, BarcodeFormat.QR_CODE, 512, 512).asImageBitmap() }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Receive", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Send only UNM and tokens of the Unicrium network to this address.", color = Muted, fontSize = 13.sp)
        Image(qr, "QR code of the address", Modifier.padding(16.dp).size(240.dp))
        Mono(account.address, 14)
        // This uses the same copy action as the wallet screen's "Copy address" button.
        GoldButton("Copy address", onClick = WalletScreenCopyAddress(this@ReceiveScreen, account))
    }
}

@Composable
fun MainActivity.ShowKeyScreen(i: Int) {
    val account = accounts.getOrNull(i) ?: return
    // The key stays hidden until the column content sets shown to true. Leaving and re-entering
    // the screen hides it again.
    val shown = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text("Private key of ${account.name}", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
        // The helper returns a lambda, which is called with this Column's scope.
        ShowKeyColumnContent(this@ShowKeyScreen, account, shown)(this)
    }
}
