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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.math.BigInteger

/**
 * Amount and key text live in caller-owned state so they survive recomposition; busy carries both
 * progress and error text.
 */
@Composable
fun ColumnScope.StakeTabContent(
    stake: Stake,
    activity: MainActivity,
    amount: MutableState<String>,
    pubkey: MutableState<String>,
    busy: MutableState<String>,
    scope: CoroutineScope,
    account: Account,
    onDone: () -> Unit,
) {
    OutlinedTextField(amount.value, { amount.value = it }, label = { Text("Amount (UNM)") },
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth())
    OutlinedTextField(pubkey.value, { pubkey.value = it },
        label = { Text("Validator ed25519 public key (for staking)") },
        singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
    Text("A validator needs at least 1,000 UNM staked to vote. Unstaked UNM returns after 14 days.",
        color = Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
    // An empty busy string hides the status line, so clearing it removes the message.
    if (busy.value.isNotEmpty()) Text(busy.value, color = GoldB, fontSize = 13.sp,
        modifier = Modifier.padding(top = 6.dp))
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            val a = parseUnits(amount.value); val pk = pubkey.value.trim()
            when {
                // Zero or negative amounts are rejected here, before any network call is made.
                a.signum() <= 0 -> busy.value = "Enter an amount"
                pk.isEmpty() -> busy.value = "Enter the validator public key"
                else -> scope.launch {
                    busy.value = "Fetching registration price\u2026"
                    try {
                        // The price is fetched on every press; the value sent is price plus
                        // amount, e.g. price 5 and amount 1,000 sends 1,005.
                        val price = Chain.registerFee()
                        confirmAndSend(activity, scope, account, onDone, busy, "Stake",
                            price.add(a), stakeRegisterData(a, pk))
                    } catch (e: Exception) { busy.value = "Could not get price: ${e.message}" }
                }
            }
        }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Stake") }
        // Unstake needs no public key and sends zero value; the amount travels only in the call
        // data.
        OutlinedButton(onClick = {
            val a = parseUnits(amount.value)
            if (a.signum() <= 0) busy.value = "Enter an amount"
            else confirmAndSend(activity, scope, account, onDone, busy, "Unstake",
                BigInteger.ZERO, stakeUnstakeData(a))
        }, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) { Text("Unstake") }
    }
    // Unjail is offered only while the stake is jailed.
    if (stake.jailed) activity.GhostButton("Unjail") {
        confirmAndSend(activity, scope, account, onDone, busy, "Unjail", BigInteger.ZERO, STAKE_UNJAIL_DATA)
    }
}

// Asks the user to confirm, then sends the staking call and reports its progress in busy.
private fun confirmAndSend(
    activity: MainActivity, scope: CoroutineScope, account: Account, onDone: () -> Unit,
    busy: MutableState<String>, label: String, value: BigInteger, data: String,
) {
    // Nothing is sent unless the auth callback runs.
    activity.auth("Confirm: $label") {
        scope.launch {
            busy.value = "$label: sending\u2026"
            try {
                val s = Chain.send(account.key, "0x00000000000000000000000000000000000000ff", value, data,
                    BigInteger.valueOf(60000L))
                busy.value = "$label: waiting for the block\u2026"
                // A null receipt result is reported as still pending, not as a failure.
                when (Chain.waitReceipt(s)) {
                    true -> busy.value = "$label: done"
                    false -> busy.value = "$label: failed on chain"
                    null -> busy.value = "$label: sent, still pending"
                }
                // onDone runs for done, failed and pending outcomes, but not when sending or
                // waiting throws.
                onDone()
            } catch (e: Exception) { busy.value = "$label failed: ${e.message}" }
        }
    }
}
