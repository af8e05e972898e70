/*
 * Returns a lambda that clears the given flag only when invoked, not when created.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState

internal fun walletRemoveDismiss(remove: MutableState<Boolean>) = { remove.value = false }
