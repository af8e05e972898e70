/*
 * Calls the bridge's handler directly with one fixed account, an ask callback that records every
 * prompt and returns a settable answer, and a single site. Errors are read back as their codes.
 * The first test shows which calls fail with no prompt at all. The second denies each prompt and
 * checks the text the user would read.
 */
package network.unicrium.wallet

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import network.unicrium.wallet.stubs.ChainNode
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// What the bridge refuses, and what it asks the user, before anything is signed or sent.
@RunWith(RobolectricTestRunner::class)
class DappBridgeTest {
    // The node stand-in set first, as for the app: the first use of Chain fixes its address.
    init { ChainNode.start() }
    /**
     * One fixed key gives the tests a known account.
     */
    private val me = Vault.fromKey("me", "0x" + "11".repeat(32))!!
    private val asked = mutableListOf<DappAsk>()
    private var answer = true
    /**
     * The ask callback records each prompt and returns the current answer, which lets a test deny
     * requests by setting answer to false.
     */
    private val bridge = DappBridge(ApplicationProvider.getApplicationContext(), { me }) { asked += it; answer }
    private val site = "https://example.org"

    /**
     * A success returns 0, and a DappError returns its code, so assertions can compare plain
     * integers.
     */
    private fun code(method: String, params: String = "[]") = try {
        runBlocking { bridge.handle(site, method, JSONArray(params)) }; 0
    } catch (e: DappError) { e.code }

    @Test fun refusesBlindSigningOtherChainsOtherAccountsAndUnknownMethods() {
        assertEquals(4200, code("eth_sign", "[\"${me.address}\", \"0x00\"]"))
        assertEquals(4200, code("eth_subscribe"))
        // Switching to another chain fails with 4902. The bridge's own chain is accepted even when
        // written in upper-case hex.
        assertEquals(4902, code("wallet_switchEthereumChain", "[{\"chainId\":\"0x1\"}]"))
        assertEquals(0, code("wallet_switchEthereumChain", "[{\"chainId\":\"0x9088D\"}]"))
        // Sending before eth_requestAccounts is refused with 4100.
        assertEquals(4100, code("eth_sendTransaction", "[{\"to\":\"${me.address}\"}]"))
        assertEquals(0, code("eth_requestAccounts"))
        val other = Vault.create("other").address
        // Signing for an address other than the provided account is refused even after connecting.
        assertEquals(4100, code("personal_sign", "[\"hi\", \"$other\"]"))
        assertEquals(4001, code("eth_signTypedData_v4", "[\"${me.address}\", \"{\\\"domain\\\":{\\\"chainId\\\":1}}\"]"))
        assertEquals(4001, code("eth_sendTransaction", "[{\"to\":\"0x00000000000000000000000000000000000000FF\",\"value\":\"0x1\"}]"))
        // Only the connect request reached the user, so each refusal above happened without a
        // prompt.
        assertEquals(listOf("Connect"), asked.map { it::class.simpleName })
    }

    @Test fun asksWithAReadableSummaryAndADenialSendsNothing() {
        code("eth_requestAccounts")
        answer = false
        val token = "0x" + "22".repeat(20)
        // The calldata is a four-byte prefix, then a spender padded to 32 bytes, then an all-f
        // 256-bit amount. The expected summary reads it as an unlimited allowance.
        val approve = "0x095ea7b3" + "0".repeat(24) + "33".repeat(20) + "f".repeat(64)
        assertEquals(4001, code("eth_sendTransaction", "[{\"to\":\"$token\",\"data\":\"$approve\"}]"))
        assertEquals("Allows 0x${"33".repeat(20)} to spend ALL of this token (unlimited) of token $token.",
            (asked.last() as DappAsk.SendTx).summary)
        assertEquals(4001, code("personal_sign", "[\"0x0102\", \"${me.address}\"]"))
        // Non-text message bytes are shown as "(binary data)" followed by their hex.
        assertEquals("(binary data) 0x0102", (asked.last() as DappAsk.SignMessage).text)
        val typed = "{\"primaryType\":\"Permit\",\"domain\":{\"name\":\"Gold\",\"chainId\":592013,\"verifyingContract\":\"$token\"},\"message\":{\"v\":1}}"
        assertEquals(4001, code("eth_signTypedData_v4", JSONArray().put(me.address).put(typed).toString()))
        // The summary names the primary type, the domain name and the verifying contract.
        assertEquals("Permit for Gold\ncontract $token", (asked.last() as DappAsk.SignTyped).summary)
        // Four prompts were made (connect, send, message and typed data), and each denial was
        // answered with 4001.
        assertTrue(asked.size == 4)
    }
}
