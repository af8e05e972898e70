/*
 * Covers the wallet screen with data seeded in ChainNode: its balance, tokens, activity and stake,
 * and how they stay on screen when the node goes down. It also covers the overflow menu's actions
 * (rename, private key, adding a token, explorer, removal) and the Receive screen. Checks read the
 * clipboard, started intents, toasts and the saved Vault, not only the screen.
 */
package network.unicrium.wallet

import android.content.ClipDescription
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.math.BigInteger
import kotlinx.coroutines.runBlocking
import network.unicrium.wallet.stubs.ChainNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest : AppTest() {
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    private fun menu(item: String) { compose.onNodeWithContentDescription("Menu").performClick(); click(item); idle() }

    @Test fun walletShowsBalanceTokensActivityAndStakeAndKeepsThemWhenTheNodeFails() {
        ChainNode.fundToken(ChainNode.XUNM, ADDR, UNM * BigInteger.valueOf(5))
        // The positional fields are 1000 UNM staked, 1 UNM unbonding, jailed, 3 missed blocks and
        // a 32-byte consensus key.
        ChainNode.setStake(ADDR, ChainNode.StakeState(UNM * BigInteger.valueOf(1000), UNM, true, 3, "0x" + "ab".repeat(32)))
        openWallet()
        assertTrue(shown("XUNM") && shown("5") && shown("WUNM"))
        val other = Vault.create("other")
        ChainNode.fund(other.address, UNM * BigInteger.TEN)
        // The transfer is made outside the UI, so the 101 UNM after Refresh can only come from a
        // new read of the node.
        runBlocking { Chain.send(other.key, ADDR, UNM, "0x") }
        click("Refresh")
        waitFor("101 UNM", false)
        click("Activity")
        // ChainNode stores addresses lowercased, so the sender is shortened in that form.
        assertTrue(shown("1 transactions") && shown("Received from " + app.short(other.address.lowercase())))
        click("Stake")
        assertTrue(shown("1000 UNM") && shown("Unbonding: 1 UNM", true) && shown("missed blocks 3", true) && shown("This validator is jailed."))
        click("Copy address")
        assertEquals(ADDR, clip().getItemAt(0).text)

        // The node now answers only 503, and the balance and stake loaded before must stay on
        // screen.
        ChainNode.down = true
        click("Refresh")
        waitFor("Network unavailable")
        assertTrue(shown("101 UNM") && shown("1000 UNM"))
    }

    @Test fun menuRenamesShowsTheKeyAddsATokenOpensTheExplorerAndRemoves() {
        openWallet()
        menu("Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Cold")
        click("Save"); idle()
        assertEquals("Cold", Vault(app).load().single().name)

        menu("Show private key")
        // The screen is still the wallet: the key shows only after auth().
        assertEquals(Screen.Wallet(0), app.screen.value)
        auth()
        click("Show")
        assertTrue(shown(KEY))
        click("Copy")
        assertEquals(KEY, clip().getItemAt(0).text)
        // The copy is flagged sensitive through the clip description's extras.
        assertTrue(clip().description.extras!!.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        app.runOnUiThread { app.onBackPressedDispatcher.onBackPressed() }
        idle()

        menu("Add token")
        compose.onNode(hasSetTextAction()).performTextReplacement("0x1234")
        click("Add"); idle()
        assertEquals("Enter a token contract address", ShadowToast.getTextOfLatestToast())
        val gold = "0x" + "60".repeat(20)
        ChainNode.addToken(gold, "GLD", 6)
        // 2,500,000 base units at 6 decimals are shown as 2.5.
        ChainNode.fundToken(gold, ADDR, BigInteger.valueOf(2_500_000))
        compose.onNode(hasSetTextAction()).performTextReplacement(gold)
        click("Add")
        waitFor("GLD", false)
        assertTrue(shown("2.5"))

        menu("View in explorer")
        assertEquals(Chain.EXPLORER + "address.html?a=" + ADDR, shadowOf(app).nextStartedActivity.dataString)

        menu("Remove wallet")
        click("Yes, remove"); idle()
        // The account is still there after confirming; removal waits for auth().
        assertEquals(1, app.accounts.size)
        auth()
        assertEquals(Screen.Accounts, app.screen.value)
        assertTrue(app.accounts.isEmpty() && Vault(app).load().isEmpty())
        assertFalse(shown("Cold"))
    }

    @Test fun receiveShowsAndCopiesTheAddress() {
        openWallet()
        click("Receive")
        assertTrue(shown(ADDR))
        click("Copy address")
        assertEquals(ADDR, clip().getItemAt(0).text)
    }
}
