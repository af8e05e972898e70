/*
 * Checkbox change handler that writes the checked value under the account's address in picked,
 * ignored whenever have is true.
 */
package network.unicrium.wallet

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class AddScreenPickChecked(
    private val have: Boolean,
    private val picked: SnapshotStateMap<String, Boolean>,
    private val account: Account,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) { if (!have) picked[account.address] = checked }
}
