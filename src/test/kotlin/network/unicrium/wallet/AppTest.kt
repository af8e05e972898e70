package network.unicrium.wallet

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.math.BigInteger
import network.unicrium.wallet.stubs.AndroidKeyStoreStub
import network.unicrium.wallet.stubs.ChainNode
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

// The app as a user starts it: the stand-ins installed, then MainActivity launched.
abstract class AppTest {
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() { AndroidKeyStoreStub.install(); ChainNode.start() }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    val app: MainActivity get() = compose.activity

    // Scrolled into view first where the screen scrolls (Robolectric's screen is small).
    fun click(text: String, substring: Boolean = false) =
        compose.onNodeWithText(text, substring).apply { runCatching { performScrollTo() } }.performClick()
    fun type(label: String, text: String) =
        compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(text)
    fun shown(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(15_000) { shown(text, substring) }

    fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() }
    // The user passes (or fails) the biometric prompt that is up.
    fun auth(ok: Boolean = true) {
        idle()
        if (ok) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        idle()
    }

    fun importKey(key: String = KEY, name: String = "Main") {
        click("Key")
        type("Name (optional)", name)
        type("Private key (hex)", key)
        click("Import")
        idle()
    }
    fun openWallet(unm: Long = 100, name: String = "Main") {
        ChainNode.fund(ADDR, UNM * BigInteger.valueOf(unm))
        importKey(name = name)
        click(name)
        waitFor("$unm UNM", false)
    }

    companion object {
        const val KEY = "0x4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318"
        val ADDR = Vault.fromKey("", KEY)!!.address
        val UNM: BigInteger = BigInteger.TEN.pow(18)
        const val PHRASE = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
    }
}
