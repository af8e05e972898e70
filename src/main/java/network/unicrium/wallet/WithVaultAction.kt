/*
 * Runs the given operation and, if it throws an Exception, shows its message in a toast instead.
 */
package network.unicrium.wallet

internal class WithVaultAction(private val op: () -> Unit,
                              private val activity: MainActivity) : () -> Unit {
    override operator fun invoke() {
        try {
            op()
        } catch (e: Exception) {
            activity.toast("Could not open the vault: ${e.message}")
        }
    }
}
