/*
 * Provides the app's theme, its screen switcher and back navigation, the lock and wallet-list
 * screens, the dApp request dialog and shared button and text helpers. App reads the current
 * screen state and draws the matching screen. It also registers a back handler that moves to the
 * parent screen given by above. A pending dApp request in askState is shown as a dialog over any
 * screen. Its answer completes that request's CompletableDeferred. The screens here navigate by
 * calling setScreen.
 */
package network.unicrium.wallet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CompletableDeferred

// The app's one Material theme, in the wallet's colours.
@Composable
fun AppShell(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(primary = Gold, onPrimary = Navy, secondary = GoldB, background = Navy,
        surface = Card, onSurface = Color.White, onBackground = Color.White, outline = Line, error = Bad),
    content = content,
)

// The root content: App on the Navy surface.
@Composable
fun MainActivity.root() = OnCreateSurface(this)()

@Composable
fun MainActivity.App() {
    // Reading screen.value here makes App recompose whenever the screen state changes.
    val s = screen.value
    val up = above(s)
    // The handler is enabled only when above returns a parent screen. Otherwise Back is left to
    // the activity's default handling.
    BackHandler(up != null) { up?.let(::setScreen) }
    when (s) {
        Screen.Lock -> LockScreen()
        Screen.Add -> AddScreen()
        Screen.Accounts -> AccountsScreen()
        is Screen.Wallet -> WalletScreen(s.i)
        is Screen.Send -> SendScreen(s.i, s.token)
        is Screen.Receive -> ReceiveScreen(s.i)
        is Screen.Dapps -> DappsScreen(s.i)
        is Screen.Browser -> BrowserScreen(s.i, s.url)
        is Screen.ShowKey -> ShowKeyScreen(s.i)
    }
    // The dialog is drawn after the screen so that it sits over it. askState holds a (request,
    // deferred) pair, or null when nothing is pending.
    askState.value?.let { (a, d) -> AskDialog(a, d) }
}

// The screen that Back goes to; null leaves the app.
private fun MainActivity.above(s: Screen): Screen? = when (s) {
    is Screen.Wallet -> Screen.Accounts
    is Screen.Send -> Screen.Wallet(s.i)
    is Screen.Receive -> Screen.Wallet(s.i)
    is Screen.Dapps -> Screen.Wallet(s.i)
    is Screen.ShowKey -> Screen.Wallet(s.i)
    is Screen.Browser -> Screen.Dapps(s.i)
    // Add returns to the wallet list only when a wallet exists; with none, Back from Add has no
    // parent. Lock and Accounts fall to the else branch and also have none.
    Screen.Add -> if (accounts.isEmpty()) null else Screen.Accounts
    else -> null
}

@Composable
private fun MainActivity.LockScreen() = Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
    Text("Unicrium Wallet", color = Gold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Text("Your wallets are locked.", color = Muted, modifier = Modifier.padding(vertical = 12.dp))
    // auth is given the prompt text and unlock as the action to run.
    GoldButton("Unlock") { auth("Unlock the wallet") { unlock() } }
}

@Composable
private fun MainActivity.AccountsScreen() = Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
    Text("Wallets", fontSize = 22.sp, fontWeight = FontWeight.Bold)
    // Each row opens its wallet by position in accounts, so Screen indexes refer to positions in
    // this list.
    for ((i, a) in accounts.withIndex()) {
        Column(Modifier.fillMaxWidth().clickable { setScreen(Screen.Wallet(i)) }.padding(vertical = 10.dp)) {
            Text(a.name, fontWeight = FontWeight.Bold)
            Text(short(a.address), color = Muted, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(12.dp))
    GhostButton("Add a wallet") { setScreen(Screen.Add) }
}

// What a dApp asks for, with Confirm and Deny; dismissing denies.
@Composable
private fun MainActivity.AskDialog(a: DappAsk, d: CompletableDeferred<Boolean>) {
    // Typed data shows its summary first, then the raw JSON after a blank line.
    val (title, body) = when (a) {
        is DappAsk.Connect -> "Connect this site?" to "It will see your wallet's address."
        is DappAsk.SignMessage -> "Sign this message?" to a.text
        is DappAsk.SignTyped -> "Sign this data?" to a.summary + "\n\n" + a.json
        is DappAsk.SendTx -> "Send this transaction?" to a.summary
    }
    // Dismissing the dialog and Deny both complete the request with false. Only Confirm goes
    // through AskDialogConfirm.
    AlertDialog(
        onDismissRequest = { finishAskDialog(d, false) },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The requesting origin is shown above the body, so the user sees which site is
                // asking.
                Text(a.origin, color = Muted, fontSize = 12.sp)
                Mono(body, 13)
            }
        },
        confirmButton = { TextButton(AskDialogConfirm(this, d)) { Text("Confirm") } },
        dismissButton = { TextButton({ finishAskDialog(d, false) }) { Text("Deny") } },
    )
}

/**
 * A full-width gold button for primary actions. With enabled set to false it is drawn disabled and
 * ignores clicks.
 */
@Composable
fun MainActivity.GoldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, Modifier.fillMaxWidth().padding(top = 8.dp), enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Navy)) { Text(text, fontWeight = FontWeight.Bold) }

@Composable
fun MainActivity.GhostButton(text: String, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(text, color = GoldB) }

// Monospace text that can be selected.
@Composable
fun MainActivity.Mono(text: String, size: Int) =
    SelectionContainer { Text(text, fontFamily = FontFamily.Monospace, fontSize = size.sp) }
