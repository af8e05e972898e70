package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

/** Loads the overview for the account and the vault's tokens; on failure
 *  stores the error message instead. */
internal suspend fun loadWalletOverview(
    account: Account,
    activity: MainActivity,
    overview: MutableState<Overview>,
    err: MutableState<String>,
) {
    try {
        overview.value = Chain.overview(account.address, activity.vault.tokens())
        // The error is cleared only after a successful load; on failure the previous overview
        // stays.
        err.value = ""
    } catch (e: CancellationException) {
        // A restarted or left load stores no error.
        throw e
    } catch (e: Exception) {
        err.value = "Network unavailable: ${e.message}"
    }
}
