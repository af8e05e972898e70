/*
 * Drives the running activity through Robolectric to check four things. Favourites, auto-sign,
 * exchange choices and the signer mode must survive an activity recreation. The market's mid
 * price, the slippage parsing and the page-activity parsing must follow fixed rules. A background
 * refresh must read balances and track the connection. The app must relock after the idle limit.
 */
package network.unicrium.wallet

import java.math.BigInteger
import network.unicrium.wallet.stubs.ChainNode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivityCallsTest : AppTest() {
    /**
     * Recreating the scenario rebuilds the activity, so the later asserts only pass if the values
     * were written to and reread from storage.
     */
    private fun restart() { compose.activityRule.scenario.recreate(); idle() }

    @Test fun favouritesAutoSignAndDexChoicesPersistAcrossARestart() {
        // "0xab" unstars "0xAb", so the toggle ignores case. The assert after the restart shows
        // that the stored list keeps the casing each entry was first added with.
        app.toggleStarred("0xAb"); app.toggleStarred("0xCd"); app.toggleStarred("0xab")
        app.toggleAutoSign("0xAb")
        app.toggleDexFav("uni"); app.setDexDefault("uni")
        PrefsStore.putStr("airin_signer_mode", "walletconnect")
        restart()
        assertTrue(!app.isStarred("0xAB") && app.isStarred("0xcd"))
        assertEquals("[\"0xCd\"]", app.starred.value.toString())
        assertTrue(app.autoSign.value.getBoolean("0xAb"))
        assertTrue(app.isDexFav("uni") && !app.isDexFav("sushi"))
        assertEquals("uni", app.dexDefault.value)
        assertTrue(app.signerIsWc())
        app.toggleAutoSign("0xAb"); idle()
        // The second toggle switches auto-sign off, and the toast reports it.
        assertEquals("Auto-sign OFF for this wallet.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun marketSlippageAndDomActivityFollowTheirRules() {
        assertEquals("RIN", app.hlMarket()!!.base)
        // Before any rate is set, the mid price is 0.
        assertEquals(0.0, app.hlMarket()!!.mid, 0.0)
        RIN_USD = 0.5; RUSD_EUR = 0.9
        // Here the mid is RIN_USD times RUSD_EUR, 0.5 × 0.9 = 0.45. The finally block restores
        // both globals so that later tests see the defaults.
        try { assertEquals(0.45, app.hlMarket()!!.mid, 1e-12) } finally { RIN_USD = 0.0; RUSD_EUR = Double.NaN }
        app.hlPair.value = "nope"
        assertNull(app.hlMarket())
        // A value of 75 is clamped to 50, while text that is not a number falls back to 1.
        app.hlSlippage.value = "75"; assertEquals(50.0, app.hlSlippageVal(), 0.0)
        app.hlSlippage.value = "abc"; assertEquals(1.0, app.hlSlippageVal(), 0.0)
        assertEquals(Network.DomActivity(true, 30, null), app.domActivity(JSONObject("{\"active\":true,\"maxDurationSec\":30,\"virusLabel\":null}")))
        // Missing fields default to inactive and 0 seconds, while the label is still read.
        assertEquals(Network.DomActivity(false, 0, "x"), app.domActivity(JSONObject("{\"virusLabel\":\"x\"}")))
        assertEquals(listOf("RIN"), app.currencies.toList())
    }

    @Test fun backgroundRefreshReadsBalancesAndSetsTheConnection() {
        // With no wallet imported, the app reports that it is not connected and shows a toast.
        assertFalse(app.ensureConnected())
        idle()
        assertEquals("Not connected to a network.", ShadowToast.getTextOfLatestToast())
        ChainNode.fund(ADDR, UNM * BigInteger.valueOf(3))
        importKey()
        app.refresh()
        // The refresh runs in the background, so the test polls for up to 15 s.
        compose.waitUntil(15_000) { app.connected.value }
        assertEquals(UNM * BigInteger.valueOf(3), app.balances[ADDR]!!.native)
        assertTrue(app.ensureConnected())
        // While the node is down, a refresh clears the connection, sets lastError and logs a line
        // beginning "refresh failed".
        ChainNode.down = true
        app.refresh()
        compose.waitUntil(15_000) { !app.connected.value }
        assertTrue(app.lastError.value != null && app.logBuf.last().startsWith("refresh failed"))
    }

    @Test fun relocksAfterTheIdleTime() {
        importKey()
        app.lockTimerSec.value = 60
        // With a 60 s limit, 30 s of idling keeps the accounts screen open. At 61 s the next
        // refresh locks the app and empties the accounts.
        app.lastActiveMs.value = System.currentTimeMillis() - 30_000
        app.refresh(); idle()
        assertEquals(Screen.Accounts, app.screen.value)
        app.lastActiveMs.value = System.currentTimeMillis() - 61_000
        app.refresh(); idle()
        assertEquals(Screen.Lock, app.screen.value)
        assertTrue(app.accounts.isEmpty())
    }
}
