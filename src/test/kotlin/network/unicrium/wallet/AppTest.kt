package network.unicrium.wallet

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.math.BigInteger
import kotlinx.coroutines.test.StandardTestDispatcher
import network.unicrium.wallet.stubs.AndroidKeyStoreStub
import network.unicrium.wallet.stubs.ChainNode
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

// The app as a user starts it: the stand-ins installed, then MainActivity launched.
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    // Effects resume on the main thread as in the app, not on the worker that ended their
    // withContext(Dispatchers.IO): they queue here and run whenever the test waits for idle
    // (Robolectric polls Espresso's idling resources; compose 1.7's own idling skips this queue).
    private val effects = StandardTestDispatcher()
    private val runEffects = object : IdlingResource {
        override fun getName() = "effects"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }
    // After the activity closed, its last snapshot writes are sent before Robolectric clears the
    // main looper; a send dropped there would leave compose busy for every later test.
    @get:Rule(order = 0) val standIns = object : ExternalResource() {
        override fun before() { AndroidKeyStoreStub.install(); ChainNode.start(); IdlingRegistry.getInstance().register(runEffects) }
        override fun after() { IdlingRegistry.getInstance().unregister(runEffects); shadowOf(Looper.getMainLooper()).idle() }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule(MainActivity::class.java, effects)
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
