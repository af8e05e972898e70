/*
 * Parses the amount field and unstakes it. The amount travels in the call data from
 * Chain.unstakeData while the sent value is zero, whereas staking sends the amount as the value.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

internal class StakeUnstakeClick(
    private val activity: MainActivity,
    private val amount: MutableState<String>,
    private val scope: CoroutineScope,
    private val account: Account,
    private val onDone: () -> Unit,
    private val busy: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        val amt = Chain.parseAmount(amount.value, 18)
        // A null parse shows a toast and sends nothing.
        if (amt == null) activity.toast("Enter an amount")
        else stakeGo(
            activity, scope, account, onDone, busy,
            "Unstake ${Chain.fmt(amt)} UNM", BigInteger.ZERO, Chain.unstakeData(amt),
        )
    }
}
