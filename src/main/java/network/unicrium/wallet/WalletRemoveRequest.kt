/*
 * Closes the remove flag, then asks the activity's auth step to run WalletRemoveConfirmed for the
 * same index; deletion happens only through that callback.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletRemoveRequest(private val activity: MainActivity,
                                  private val remove: MutableState<Boolean>,
                                  private val index: Int) : () -> Unit {
    override operator fun invoke() {
        remove.value = false
        // Removal is confirmed through auth.
        activity.auth("Remove the wallet", WalletRemoveConfirmed(activity, index))
    }
}
