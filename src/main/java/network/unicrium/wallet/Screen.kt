/*
 * Each object or class here is a screen that MainActivity.setScreen can show. Add is the first
 * screen, Lock is set on auto-lock, and Accounts follows an unlock or adding wallets.
 */
package network.unicrium.wallet

// ---- app ---------------------------------------------------------------------

sealed class Screen {
    object Lock : Screen()
    object Add : Screen()
    object Accounts : Screen()
    data class Wallet(val i: Int) : Screen()
    data class Send(val i: Int, val token: Token?) : Screen()
    data class Receive(val i: Int) : Screen()
    data class Dapps(val i: Int) : Screen()
    data class Browser(val i: Int, val url: String) : Screen()
    data class ShowKey(val i: Int) : Screen()
}
