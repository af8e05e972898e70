package network.unicrium.wallet

import androidx.compose.runtime.MutableState

/** Closes the rename dialog. */
internal class WalletRenameDismiss(private val rename: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        // Hides the dialog without changing the account or saved list.
        rename.value = false
    }
}
