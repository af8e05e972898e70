/*
 * Checks the stake form and passes the parsed amount and key to stakeGo, or shows a toast instead.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StakeSubmitClick(
    private val activity: MainActivity,
    private val amount: MutableState<String>,
    private val pubkey: MutableState<String>,
    private val scope: CoroutineScope,
    private val account: Account,
    private val onDone: () -> Unit,
    private val busy: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // A null parse with 18 decimals stops at the first branch below.
        val amt = Chain.parseAmount(amount.value, 18)
        val key = pubkey.value.removePrefix("0x")
        when {
            amt == null -> activity.toast("Enter an amount")
            // An empty key is allowed and is sent as bare "0x". Otherwise exactly 64 hex digits
            // must follow an optional 0x, and the key is sent with 0x restored.
            key.isNotEmpty() && !key.matches(Regex("^[0-9a-fA-F]{64}$")) ->
                activity.toast("The consensus key must be 64 hex characters")
            else -> stakeGo(
                activity, scope, account, onDone, busy,
                "Stake ${Chain.fmt(amt)} UNM", amt, if (key.isEmpty()) "0x" else "0x$key",
            )
        }
    }
}
