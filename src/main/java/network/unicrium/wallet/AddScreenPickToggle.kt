/*
 * Click handler that flips the account's entry in picked; a missing address counts as false, so
 * the first click selects it.
 */
package network.unicrium.wallet

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class AddScreenPickToggle(
    private val picked: SnapshotStateMap<String, Boolean>,
    private val account: Account,
) : Function0<Unit> {
    override fun invoke() { picked[account.address] = !(picked[account.address] ?: false) }
}
