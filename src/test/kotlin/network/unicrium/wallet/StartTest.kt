/*
 * Checks the start: a new user sees Add a wallet. After an import, a recreated activity opens
 * locked with no accounts loaded; a failed authentication keeps it locked and a passing one loads
 * the saved wallet.
 */
package network.unicrium.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test fun newUserStartsOnAddThenLockedWithWalletsUntilAuth() {
        assertTrue(shown("Add a wallet"))
        importKey(name = "Savings")
        assertTrue(shown("Savings"))

        compose.activityRule.scenario.recreate()
        idle()
        assertEquals(Screen.Lock, app.screen.value)
        assertTrue(app.accounts.isEmpty())
        click("Unlock")
        auth(ok = false)
        assertEquals(Screen.Lock, app.screen.value)
        click("Unlock")
        auth()
        assertTrue(shown("Savings"))
        assertEquals(ADDR, app.accounts.single().address)
    }
}
