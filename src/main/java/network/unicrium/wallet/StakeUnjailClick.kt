/*
 * Click handler that calls stakeGo labelled Unjail with zero value and the fixed
 * Chain.UNJAIL_DATA. It needs no input and gets the same confirmation and progress reporting as
 * staking.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.math.BigInteger

internal class StakeUnjailClick(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
    private val account: Account,
    private val onDone: () -> Unit,
    private val busy: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        stakeGo(activity, scope, account, onDone, busy, "Unjail", BigInteger.ZERO, Chain.UNJAIL_DATA)
    }
}
