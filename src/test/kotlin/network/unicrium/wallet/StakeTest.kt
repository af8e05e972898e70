/*
 * Drives the Stake tab against ChainNode: staking with and without a validator key, unstaking into
 * unbonding, and the Unjail action that appears only for a jailed stake. Each action after the
 * first goes through go, which clicks, authenticates and then waits for the done message. The
 * results are read straight from ChainNode.stake.
 */
package network.unicrium.wallet

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.math.BigInteger
import network.unicrium.wallet.stubs.ChainNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StakeTest : AppTest() {
    private fun unm(n: Long) = UNM * BigInteger.valueOf(n)
    private fun amount(text: String) = compose.onNodeWithText("Amount (UNM)").performTextReplacement(text)
    // The Stake button, not the Stake tab.
    private fun stake() = compose.onNode(hasText("Stake") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        .performScrollTo().performClick()
    /**
     * auth() must come between the click and the wait, because the action reaches the node only
     * after authentication.
     */
    private fun go(button: String, done: String) {
        if (button == "Stake") stake() else click(button)
        idle(); auth(); waitFor(done, false)
    }

    @Test fun stakesWithAndWithoutAKeyThenUnstakes() {
        openWallet()
        click("Stake")
        amount("10")
        stake()
        idle()
        assertEquals(BigInteger.ZERO, ChainNode.stake(ADDR).staked)
        auth()
        waitFor("Stake 10 UNM: done", false)
        waitFor("10 UNM", false)
        assertEquals(unm(10), ChainNode.stake(ADDR).staked)
        // The balance is below 90, not equal to it, because the fee is paid on top of the 10
        // staked.
        assertTrue(ChainNode.balance(ADDR) < unm(90))

        amount("5")
        // A 64-hex-digit key padded with spaces. The check below shows it is stored trimmed;
        // ChainNode keeps 64 hex digits of call data as the stake's pubkey.
        compose.onNodeWithText("Validator ed25519 public key (for staking)").performTextReplacement(" 0x" + "ab".repeat(32) + " ")
        go("Stake", "Stake 5 UNM: done")
        assertEquals(unm(15), ChainNode.stake(ADDR).staked)
        assertEquals("0x" + "ab".repeat(32), ChainNode.stake(ADDR).pubkey)

        amount("4")
        go("Unstake", "Unstake 4 UNM: done")
        // 15 staked minus 4 leaves 11, and the 4 move to unbonding.
        assertEquals(unm(11), ChainNode.stake(ADDR).staked)
        assertEquals(unm(4), ChainNode.stake(ADDR).unbonding)
        waitFor("Unbonding: 4 UNM")
    }

    @Test fun unjailShowsOnlyForAJailedStakeAndBadInputIsRefused() {
        ChainNode.setStake(ADDR, ChainNode.StakeState(unm(1000), jailed = true))
        openWallet()
        click("Stake")
        stake()
        assertEquals("Enter an amount", ShadowToast.getTextOfLatestToast())
        amount("1")
        compose.onNodeWithText("Validator ed25519 public key (for staking)").performTextReplacement("abc")
        stake()
        assertEquals("The consensus key must be 64 hex characters", ShadowToast.getTextOfLatestToast())
        go("Unjail", "Unjail: done")
        assertFalse(ChainNode.stake(ADDR).jailed)
        compose.waitUntil(15_000) { !shown("Unjail") }
        // Unjailing leaves the 1000 UNM stake as it was.
        assertEquals(unm(1000), ChainNode.stake(ADDR).staked)
    }
}
