/*
 * Adds a valid token contract address to the vault's token list, closes the dialog and bumps
 * refresh; invalid text only shows a toast.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal class WalletScreenAddTokenSubmit(
    private val activity: MainActivity,
    private val t: MutableState<String>,
    private val addToken: MutableState<Boolean>,
    private val refresh: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        if (Chain.isAddress(t.value)) {
            // The trimmed address is appended and distinct() drops duplicates, so re-adding a
            // known token leaves the list unchanged.
            activity.vault.saveTokens(
                (activity.vault.tokens() + t.value.trim()).distinct()
            )
            addToken.value = false
            refresh.value++
        } else activity.toast("Enter a token contract address")
    }
}
