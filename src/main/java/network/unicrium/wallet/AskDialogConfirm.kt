/*
 * Confirm callback for an ask dialog: has the activity finish it, answering true.
 */
package network.unicrium.wallet

import kotlinx.coroutines.CompletableDeferred

internal class AskDialogConfirm(
    private val activity: MainActivity,
    private val deferred: CompletableDeferred<Boolean>,
) : () -> Unit {
  override fun invoke() {
    activity.finishAskDialog(deferred, true)
  }
}
