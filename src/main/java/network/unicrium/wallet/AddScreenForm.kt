/*
 * Builds the Add-wallet form as a composable function object over a column, reading and writing
 * state holders its caller supplies. modeState picks one of three input sets: recovery phrase with
 * optional passphrase (0), private key (1), or a new phrase (anything else). The matching action
 * button is drawn below the inputs. Editing the phrase or passphrase empties foundState and
 * picked, so earlier derived accounts and selections are dropped. The phrase path hands all of its
 * state to MainActivity.addScreenDerive on the given scope. Import checks the key length before
 * calling activity.addImportedWallet, and Generate stores new words and resets wroteState.
 */
package network.unicrium.wallet

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import kotlinx.coroutines.CoroutineScope

/** Composes the Add-wallet sheet — name, the mode-specific inputs and the action button. */
internal class AddScreenForm(
    private val activity: MainActivity,
    private val nameState: MutableState<String>,
    private val modeState: MutableState<Int>,
    private val phraseState: MutableState<String>,
    private val picked: SnapshotStateMap<String, Boolean>,
    private val errState: MutableState<String>,
    private val foundState: MutableState<List<Triple<Account, String, Boolean>>>,
    private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val advancedState: MutableState<Boolean>,
    private val passState: MutableState<String>,
    private val keyState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val newWordsState: MutableState<String>,
    private val wroteState: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is never used; the fields reach each child through the enclosing
     * column.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
            OutlinedTextField(nameState.value, { nameState.value = it }, singleLine = true,
                label = { Text("Name (optional)") }, modifier = Modifier.fillMaxWidth())

            // 0 = recovery phrase, 1 = private key, anything else = new phrase
            when (modeState.value) {
                0 -> {
                    OutlinedTextField(phraseState.value, {
                            // Any edit to the phrase clears the error, the derived accounts and
                            // the selections, so nothing from the previous text stays visible or
                            // picked.
                            phraseState.value = it; errState.value = ""; foundState.value = emptyList(); picked.clear()
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("Recovery phrase") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrect = false),
                        trailingIcon = { IconButton({ scan.launch(ScanOptions().setPrompt("Scan your 12 or 24-word recovery phrase")) }) { Icon(Icons.Default.QrCodeScanner, "Scan phrase") } },
                        minLines = 3, maxLines = 5)
                    // This only toggles visibility. passState keeps its value while hidden, and it
                    // is still passed to addScreenDerive.
                    TextButton({ advancedState.value = !advancedState.value }) {
                        Text(if (advancedState.value) "Hide advanced" else "Advanced — passphrase")
                    }
                    if (advancedState.value) {
                        OutlinedTextField(passState.value, {
                                // A passphrase change invalidates derived accounts like a phrase
                                // change does, but unlike phrase edits it leaves errState as it
                                // is.
                                passState.value = it; foundState.value = emptyList(); picked.clear()
                            },
                            modifier = Modifier.fillMaxWidth(), label = { Text("Passphrase (25th word)") },
                            visualTransformation = PasswordVisualTransformation(), singleLine = true)
                    }
                    Text("The same words give the same addresses as MetaMask and other wallets. The phrase is used only on this phone and is not stored; the chosen wallets' keys are.",
                        color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
                1 -> {
                    // Key edits clear only the error, because this mode never fills foundState or
                    // picked.
                    OutlinedTextField(keyState.value, { keyState.value = it; errState.value = "" },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("Private key (hex)") }, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrect = false),
                        trailingIcon = { IconButton({ scan.launch(ScanOptions().setPrompt("Scan your private key")) }) { Icon(Icons.Default.QrCodeScanner, "Scan key") } },
                        singleLine = true)
                    Text("The key is encrypted on this phone and never sent anywhere.",
                        color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
                else -> Text(
                    "A new wallet with a 12-word recovery phrase is generated on this phone.",
                    modifier = Modifier.padding(top = 8.dp), color = Muted, fontSize = 14.sp)
            }

            // This is shared by all modes. An empty string means no error, so each setter clears
            // the message by assigning an empty string.
            if (errState.value.isNotEmpty()) Text(errState.value, color = Bad, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))

            Spacer(Modifier.height(8.dp))
            when (modeState.value) {
                // The button shows only while foundState is empty. Once accounts are found it
                // disappears, and editing the phrase or passphrase empties the list and brings it
                // back.
                0 -> if (foundState.value.isEmpty()) {
                    // busyState both relabels and disables the button, so no second derive can
                    // start from here while one is running.
                    activity.GoldButton(if (busyState.value) "Reading…" else "Continue", enabled = !busyState.value, onClick = {
                        MainActivity.addScreenDerive(scope, phraseState, errState, busyState, nameState,
                            passState, foundState, picked, 0)
                    })
                }
                // For example, "0x" followed by 64 characters strips to 64 and passes, while 63
                // characters shows the error. Only the length is checked here.
                1 -> activity.GoldButton("Import", onClick = {
                    val hex = keyState.value.trim().removePrefix("0x")
                    when {
                        // Leaving the key field unchanged after this error keeps the message until
                        // the next edit clears it.
                        hex.length != 64 -> errState.value = "Enter a full private key (64 hex characters)."
                        else -> {
                            // The trimmed text is passed with any "0x" prefix still attached, and
                            // a blank name falls back to "Imported wallet".
                            activity.addImportedWallet(keyState.value.trim(), nameState.value.ifBlank { "Imported wallet" })
                            phraseState.value = ""; passState.value = ""
                        }
                    }
                })
                else -> activity.GoldButton("Generate", onClick = {
                    val (status, words, _) = MainActivity.addScreenNewPhrase()
                    if (status == 0) { newWordsState.value = words; wroteState.value = false }
                })
            }
    }
}
