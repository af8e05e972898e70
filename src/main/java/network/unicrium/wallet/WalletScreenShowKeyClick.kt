/*
 * Closes the dropdown, then hands activity.auth a prompt and a deferred action; the key screen
 * opens only when that action is invoked.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenShowKeyClick(
    private val activity: MainActivity,
    private val menu: MutableState<Boolean>,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        activity.auth(
            "Show the private key",
            WalletScreenShowKeyAction(activity, index)
        )
    }
}
