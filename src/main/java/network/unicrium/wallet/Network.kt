package network.unicrium.wallet

import org.json.JSONObject

// The network the app works on (one chain), and the shapes MainActivity keeps for it.
object Network {
    class Cfg(val network: String)
    class AexWallet
    class OwnTx
    class FeedItem
    data class DomActivity(val active: Boolean, val maxDurationSec: Int, val virusLabel: String?)

    // The dApp manifest; this build ships no aggregators.
    object Manifest { val dexes = listOf<JSONObject>() }

    fun defaultCfg() = Cfg(PrefsStore.getStr("airin_net", "unicrium"))

    // There is one chain, so applying a network only remembers its name (MainActivity.net holds it).
    fun applyNet(name: String, save: Boolean) {
        if (save) PrefsStore.putStr("airin_net", name)
    }

    fun isOnionHost(host: String) = host.lowercase().endsWith(".onion")
}
