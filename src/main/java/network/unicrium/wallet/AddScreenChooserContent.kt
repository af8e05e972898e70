/*
 * Renders the chooser step of the add-wallet screen from the shared found list and records choices
 * in the picked map, keyed by address. Each found account gets a row with a checkbox, its
 * one-based index, its shortened address and its derivation path. Rows whose address matches an
 * existing account, ignoring case, are locked as checked. A text button hands the same state
 * holders to AddScreenShowMore to extend the list, and the gold button passes the picked accounts,
 * with the error, phrase, key and passphrase states, to the activity's addSelectedWallets.
 */
package network.unicrium.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Chooser for derived wallets: one row per account, already added ones are disabled.
internal class AddScreenChooserContent(
    private val activity: MainActivity,
    private val picked: SnapshotStateMap<String, Boolean>,
    private val found: MutableState<List<Triple<Account, String, Boolean>>>,
    private val scope: CoroutineScope,
    private val phrase: MutableState<String>,
    private val err: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val pass: MutableState<String>,
    private val key: MutableState<String>,
) {
    /**
     * Reads found, picked and busy during composition, so Compose redraws the chooser when any of
     * them changes.
     */
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        Text(
          text = "Choose the wallets to add",
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold
        )
        // withIndex supplies the list position for the row label, so the first entry shows as #1.
        for ((i, entry) in found.value.withIndex()) {
          // Only the account and the path are taken from each triple; the third value plays no
          // part here.
          val (a, path) = entry
          // Matching ignores letter case, so an address stored in different case still counts as
          // already added.
          val dup = activity.accounts.any { x -> x.address.equals(a.address, true) }
          // Row toggling treats a missing map entry as unchecked: null != true gives true, so the
          // first tap selects the account and the next tap clears it.
          Row(
            modifier = Modifier.fillMaxWidth()
              .clickable(
                enabled = !dup,
                onClick = { picked[a.address] = picked[a.address] != true })
              .padding(vertical = Dp(6f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
              Checkbox(
                dup || picked[a.address] == true,
                onCheckedChange = { checked -> if (!dup) picked[a.address] = checked },
                enabled = !dup)
              Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                content = {
                  Text(
                    text = "#${i + 1}  ${activity.short(a.address)}",
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace
                  )
                  if (dup) {
                    Text(
                      text = "already added",
                      fontSize = 11.sp,
                      color = Muted
                    )
                  }
                }
              )
              Text(
                text = path,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
              )
            }
          )
        }
        // Disabled while busy is true, and in that state the label reads "Working…".
        TextButton(onClick = { launchAddWallets(scope) },
          enabled = !busy.value,
          content = {
            Text(text = if (busy.value) "Working…" else "Find more wallets",
            )
          })
        // The count and the enabled flag both scan every entry in picked, including addresses that
        // are no longer in found.
        activity.GoldButton(
          "Add ${picked.count { e -> e.value }} wallet(s)",
          picked.any { e -> e.value },
          {
            // Only accounts still in found and marked true are sent, in found's order; picked
            // entries for other addresses are left out.
            activity.addSelectedWallets(
              err,
              phrase,
              key,
              pass,
              found.value.map { t -> t.first }
                .filter { a -> picked[a.address] == true }
            )
          }
        )
    }

    // "Find more wallets" is "Show 5 more addresses": the next five from the same phrase.
    private fun launchAddWallets(scope: CoroutineScope) =
        AddScreenShowMore(found, scope, phrase, err, busy, name, pass, picked)()
}
