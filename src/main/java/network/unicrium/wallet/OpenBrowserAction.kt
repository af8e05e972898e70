package network.unicrium.wallet

/** Enter the tab's browser at [index] with [link]. */
class OpenBrowserAction(
    private val activity: MainActivity,
    private val index: Int,
    private val link: String,
) : () -> Unit {
    /**
     * [index] and [link] are passed unchanged to a new Browser screen on each call.
     */
    override fun invoke() = activity.setScreen(Screen.Browser(index, link))
}
