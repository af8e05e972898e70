/*
 * Handles the show-more action of the derived-address list by running addScreenDerive again with
 * the same shared states. It asks for accounts that follow the ones already listed. Because
 * addScreenDerive appends to foundState, repeated taps extend the list rather than replace it.
 */
package network.unicrium.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the states that addScreenDerive reads and writes. A derivation started here updates the
 * same list, ticks, error and busy flag as the Continue button.
 */
internal class AddScreenShowMore(
    private val foundState: MutableState<List<Triple<Account, String, Boolean>>>,
    private val scope: CoroutineScope,
    private val phraseState: MutableState<String>,
    private val errState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val passState: MutableState<String>,
    private val picked: SnapshotStateMap<String, Boolean>,
) : Function0<Unit> {
    /**
     * The size is read at the moment of the call, so an edit that has emptied the list makes
     * derivation start from 0 again.
     */
    override fun invoke() {
                            // Derivation starts at the number of addresses already found, so with
                            // 5 listed it begins at index 5 rather than 0.
                            MainActivity.addScreenDerive(scope, phraseState, errState, busyState, nameState,
                                passState, foundState, picked, foundState.value.size)
                        }
}
