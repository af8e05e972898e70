/*
 * Builds the add-wallet screen and derives accounts from a recovery phrase. AddScreen keeps every
 * piece of form state in remembered MutableStates and passes them to AddScreenForm, to the chooser
 * below it and to the scan result handler, so all of them read and write the same values. The
 * three tabs select the mode: 0 imports a phrase, 1 a private key and 2 generates a new phrase. In
 * phrase mode, addScreenDerive validates the words and derives accounts on Dispatchers.Default. It
 * appends them to found, and the chooser appears once that list is non-empty.
 */
package network.unicrium.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MainActivity.AddScreen() {
    // The selected tab index. It follows the order of the tab labels below: 0 phrase, 1 key, 2
    // new.
    val mode = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val phrase = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val key = remember { mutableStateOf("") }
    val advanced = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Derived accounts as (account, derivation path, whether an account with that address already
    // exists). addScreenDerive only appends to this list, and phrase or passphrase edits in the
    // form empty it.
    val found = remember { mutableStateOf(listOf<Triple<Account, String, Boolean>>()) }
    // Tick state per address, shared with the chooser and the pick handlers. An absent key counts
    // as unticked.
    val picked = remember { mutableStateMapOf<String, Boolean>() }
    val newWords = remember { mutableStateOf("") }
    val wrote = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The launcher is registered here rather than in the form, and the same launcher is passed to
    // AddScreenForm. Its result handler receives the mode, key and phrase states.
    val scan = rememberLauncherForActivityResult(ScanContract(), AddScreenScanResult(mode, key, phrase))
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Add a wallet", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        TabRow(mode.value, Modifier.padding(vertical = 8.dp)) {
            // Switching tabs clears importErr, so an error from one mode is not shown under
            // another. The other fields keep their values.
            listOf("Phrase", "Key", "New").forEachIndexed { i, label ->
                Tab(mode.value == i, { mode.value = i; importErr.value = "" }, text = { Text(label) })
            }
        }
        // The form is built from the shared states and invoked at once with this ColumnScope, so
        // its fields lay out inside this column.
        AddScreenForm(this@AddScreen, name, mode, phrase, picked, importErr, found, scan, advanced,
            pass, key, busy, scope, newWords, wrote)(this)
        // The chooser appears only in phrase mode, after a derivation has produced at least one
        // account.
        if (mode.value == 0 && found.value.isNotEmpty())
            AddScreenChooserContent(this@AddScreen, picked, found, scope, phrase, importErr, busy, name, pass, key)(this)
        // A new phrase: its words, then the user's word that they are written down.
        if (mode.value == 2 && newWords.value.isNotEmpty()) {
            Text("Write these words down, in order. They are the only way back into this wallet.",
                color = GoldB, fontSize = 13.sp, modifier = Modifier.padding(top = 12.dp))
            // The words are split on single spaces and numbered from 1. For example, "apple bird"
            // becomes "1. apple" and "2. bird" on separate lines.
            Mono(newWords.value.split(" ").mapIndexed { i, w -> "${i + 1}. $w" }.joinToString("\n"), 15)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(wrote.value, { wrote.value = it })
                Text("I have written them down")
            }
            // The button stays disabled until the box is ticked. Generate resets the tick for each
            // new phrase.
            GoldButton("Add the wallet", wrote.value) {
                // The new wallet uses an empty passphrase and index 0. A blank name becomes
                // "Wallet".
                val a = Vault.fromPhrase(name.value.ifBlank { "Wallet" }, newWords.value, "", 0)
                addSelectedWallets(importErr, phrase, key, pass, listOf(a))
            }
        }
    }
}

// Checks the phrase, then derives the five accounts from index `from` off the main thread.
fun MainActivity.Companion.addScreenDerive(
    scope: CoroutineScope, phrase: MutableState<String>, err: MutableState<String>, busy: MutableState<Boolean>,
    name: MutableState<String>, pass: MutableState<String>, found: MutableState<List<Triple<Account, String, Boolean>>>,
    picked: SnapshotStateMap<String, Boolean>, from: Int,
) {
    // The phrase is normalised first, so validation and derivation both see the same words.
    val p = Vault.normalize(phrase.value)
    if (!Vault.validPhrase(p)) { err.value = "This is not a valid recovery phrase."; return }
    err.value = ""
    // busy is set before the launch and reset in finally. Continue and the show-more label
    // therefore read "Reading…" until derivation ends, even when it fails.
    busy.value = true
    scope.launch {
        try {
            // Derivation runs on Dispatchers.Default. The result is applied back in the scope's
            // own context, where the UI states are written.
            val more = withContext(Dispatchers.Default) { addScreenDeriveMore(from, p, name, pass) }
            // Each new account gets path index from + k, so with from = 5 the first is
            // m/44'/60'/0'/0/5. An account is flagged when an existing account has the same
            // address, ignoring case.
            found.value = found.value + more.mapIndexed { k, a ->
                Triple(a, "m/44'/60'/0'/0/${from + k}", inst.accounts.any { it.address.equals(a.address, true) })
            }
        } catch (e: Exception) {
            // On failure, the list stays as it was and only the error message changes.
            err.value = "Could not read the phrase: ${e.message}"
        } finally { busy.value = false }
    }
}

// A new 12-word phrase for Generate: (status, words, unused); status 0 is success.
fun MainActivity.Companion.addScreenNewPhrase(): Triple<Int, String, Any?> = Triple(0, Vault.newPhrase(), null)
