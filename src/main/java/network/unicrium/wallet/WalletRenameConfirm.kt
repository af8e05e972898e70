/*
 * Replaces the account at index with a renamed copy, saves the list, then clears the rename flag.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletRenameConfirm(private val activity: MainActivity,
                                  private val index: Int,
                                  private val account: Account,
                                  private val name: MutableState<String>,
                                  private val rename: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        // Blank input keeps the old name; a 40-character name is cut to its first 32.
        activity.accounts[index] = account.copy(name = name.value.ifBlank { account.name }.take(32))
        activity.saveAccounts()
        rename.value = false
    }
}
