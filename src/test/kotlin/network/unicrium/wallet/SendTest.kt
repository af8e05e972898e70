package network.unicrium.wallet

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.math.BigInteger
import network.unicrium.wallet.stubs.ChainNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendTest : AppTest() {
    private val to = Vault.create("to").address
    // The gas price the app pays: the node's 1 gwei with its 1.2x headroom.
    private val price = BigInteger.valueOf(1_200_000_000L)

    @Test fun sendsUnmOnlyAfterReviewAndAuth() {
        openWallet()
        click("Send")
        type("Recipient", to)
        type("Amount (UNM)", "1.5")
        click("Review")
        // 0.00003024 UNM is 21000 × 1.44 gwei, where the estimate and the price are each raised by
        // 1.2; ChainNode later debits only its fixed 21000 gas at the signed price.
        waitFor("Network fee: up to 0.00003024 UNM")
        assertTrue(shown("Send 1.5 UNM?"))
        click("Send"); idle()
        // Still zero after Send: the node receives nothing until auth() passes.
        assertEquals(BigInteger.ZERO, ChainNode.balance(to))
        auth()
        waitFor("Sent", false)
        assertEquals(UNM * BigInteger.valueOf(15) / BigInteger.TEN, ChainNode.balance(to))
        assertEquals(UNM * BigInteger.valueOf(985) / BigInteger.TEN - price * BigInteger.valueOf(21000), ChainNode.balance(ADDR))
        // A transaction hash is 0x plus 64 hex digits, 66 characters, which sets it apart from the
        // 42-character addresses on screen.
        val hash = compose.onAllNodes(hasText("0x", true)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }.single { it.length == 66 }
        assertTrue(ChainNode.receipt(hash)!!.ok)
        click("Back to the wallet")
        // 98.5 − 0.0000252 (21000 × 1.2 gwei) = 98.4999748 UNM.
        waitFor("98.4999", true)
    }

    @Test fun sendsATokenFromItsRow() {
        ChainNode.fundToken(ChainNode.XUNM, ADDR, UNM * BigInteger.TEN)
        openWallet()
        click("XUNM")
        click("Max")
        assertTrue(shown("10"))
        compose.onNodeWithText("10").performTextReplacement("2.25")
        type("Recipient", to)
        click("Review")
        waitFor("Network fee: up to 0.000072 UNM")
        click("Send")
        auth()
        waitFor("Sent", false)
        assertEquals(UNM * BigInteger.valueOf(225) / BigInteger.valueOf(100), ChainNode.tokenBalance(ChainNode.XUNM, to))
        assertEquals(UNM * BigInteger.valueOf(775) / BigInteger.valueOf(100), ChainNode.tokenBalance(ChainNode.XUNM, ADDR))
        // A token transfer is a contract call, so ChainNode charges 50000 gas, and that fee is all
        // the UNM balance loses.
        assertEquals(UNM * BigInteger.valueOf(100) - price * BigInteger.valueOf(50000), ChainNode.balance(ADDR))
    }

    @Test fun badFormsAreRefusedAndAScannedAddressFillsTheRecipient() {
        openWallet()
        click("Send")
        type("Recipient", "0x1234")
        type("Amount (UNM)", "1")
        click("Review")
        assertTrue(shown("Enter the recipient's address (0x and 40 hex characters)."))
        click("▦")
        val started = shadowOf(app).nextStartedActivityForResult
        // Answers the scanner's start with an ethereum: URI that carries the recipient and
        // ChainNode's chain id.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "ethereum:$to@592013"))
        idle()
        assertTrue(shown(to))
        compose.onNodeWithText("1").performTextReplacement("")
        click("Review")
        assertTrue(shown("Enter an amount."))
        type("Amount (UNM)", "0.0000000000000000001")
        click("Review")
        assertTrue(shown("Enter an amount above 0 with at most 18 decimals."))
        assertTrue(!shown("Network fee", true) && ChainNode.balance(to).signum() == 0)
    }
}
