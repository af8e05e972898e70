/*
 * Builds the stake tab from a read-only summary class for a Stake and an extension composable
 * holding the form. The form has amount and key fields, Stake and Unstake buttons, and an Unjail
 * button while jailed. Each button's handler checks its input and calls stakeGo. stakeGo confirms
 * through activity.auth, launches the transaction on scope and writes progress text into busy,
 * which the form shows above the buttons.
 */
package network.unicrium.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StakeTabContent(
    private val stake: Stake,
    private val activity: MainActivity,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Reads only fields of stake, so the summary reflects whatever Stake it was built with. Each
     * line after the balance appears only when its condition holds.
     */
    @Composable override fun invoke(columnScope: ColumnScope) {
        Text("Staked", color = Muted)
        Text("${Chain.fmt(stake.staked)} UNM", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The unbonding line is left out when the unbonding amount is zero.
        if (stake.unbonding > BigInteger.ZERO) {
            Text(
                "Unbonding: ${Chain.fmt(stake.unbonding)} UNM (returns 14 days after unstaking)",
                color = Muted,
                fontSize = 13.sp,
            )
        }
        // The key is passed through activity.short before display, and the missed-block count
        // follows it.
        if (stake.pubkey != null) {
            Text(
                "Validator key: ${activity.short(stake.pubkey)} · missed blocks ${stake.missed}",
                color = Muted,
                fontSize = 13.sp,
            )
        }
        if (stake.jailed) {
            Text(
                "This validator is jailed.",
                color = Bad,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Holds no state of its own. Field text, busy text and the handlers' inputs all live in the
 * caller's MutableStates.
 */
@Composable
fun ColumnScope.StakeTabContent(
    stake: Stake,
    activity: MainActivity,
    amount: MutableState<String>,
    pubkey: MutableState<String>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    account: Account,
    onDone: () -> Unit,
) {
    OutlinedTextField(amount.value, StakeAmountChanged(amount), label = { Text("Amount (UNM)") },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth())
    OutlinedTextField(pubkey.value, StakePubkeyChanged(pubkey),
        label = { Text("Validator ed25519 public key (for staking)") },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    Text("A validator needs at least 1,000 UNM staked to vote. Unstaked UNM returns after 14 days.",
        color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    // An empty string is treated like null, so setting busy to "" hides this line. The !! holds
    // because null was just ruled out.
    if (!busy.value.isNullOrEmpty()) Text(busy.value!!, color = GoldB, fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp))
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // New handlers are built on each recomposition. They read amount and pubkey when clicked,
        // not when built.
        Button(onClick = StakeSubmitClick(activity, amount, pubkey, scope, account, onDone, busy),
            modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Stake") }
        OutlinedButton(onClick = StakeUnstakeClick(activity, amount, scope, account, onDone, busy),
            modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Unstake") }
    }
    // Unjail takes no amount, so it ignores the amount field.
    if (stake.jailed) activity.GhostButton("Unjail", onClick = StakeUnjailClick(activity, scope, account, onDone, busy))
}

// Asks the user to confirm, then sends the staking call and reports its progress in busy.
internal fun stakeGo(
    activity: MainActivity, scope: CoroutineScope, account: Account, onDone: () -> Unit,
    busy: MutableState<String?>, label: String, value: BigInteger, data: String,
) {
    // The coroutine starts only inside the auth callback, so nothing is sent unless activity.auth
    // calls it back.
    activity.auth("Confirm: $label") {
        scope.launch {
            busy.value = "$label: sending\u2026"
            try {
                // Every staking call passes 60000 as the last argument. The returned s is what
                // waitReceipt checks.
                val s = Chain.send(account.key, Chain.STAKING, value, data,
                    BigInteger.valueOf(60000L))
                busy.value = "$label: waiting for the block\u2026"
                // A staking label such as "Stake 5 UNM" ends as "Stake 5 UNM: done" on true,
                // "failed on chain" on false, or "sent, still pending" on null.
                when (Chain.waitReceipt(s)) {
                    true -> busy.value = "$label: done"
                    false -> busy.value = "$label: failed on chain"
                    null -> busy.value = "$label: sent, still pending"
                }
                // onDone runs for all three receipt outcomes but is skipped if send or waitReceipt
                // throws. In that case busy holds the exception message.
                onDone()
            } catch (e: Exception) { busy.value = "$label failed: ${e.message}" }
        }
    }
}
