/*
 * Each variant is a kind of dApp request that MainActivity.ask shows one at a time and then waits
 * for the user's yes or no. Every variant carries the requesting origin.
 */
package network.unicrium.wallet

import java.math.BigInteger

// A request from a dApp that needs the user's OK.
sealed class DappAsk(val origin: String) {
    class Connect(origin: String) : DappAsk(origin)
    class SendTx(origin: String, val to: String?, val value: BigInteger, val data: String,
                 val gas: BigInteger?, val summary: String) : DappAsk(origin)
    class SignMessage(origin: String, val text: String, val raw: ByteArray) : DappAsk(origin)
    class SignTyped(origin: String, val summary: String, val json: String) : DappAsk(origin)
}
