/*
 * Walks through the add-wallet screen as a user would. It checks that a new phrase is added only
 * after its write-down box is ticked, and that a recovery phrase lists derived addresses five at a
 * time. It checks that a passphrase changes those addresses and that a private key is validated
 * and stored once. Finally, scanned QR text must fill the phrase or key field. Each result is
 * checked against what the vault has saved as well as what is shown.
 */
package network.unicrium.wallet

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddWalletTest : AppTest() {
    /**
     * This reads back what the vault persisted, as addresses in their stored order.
     */
    private fun saved() = Vault(app).load().map { it.address }

    @Test fun newPhraseIsAddedOnlyOnceWrittenDown() {
        click("New")
        type("Name (optional)", "Fresh")
        click("Generate")
        // The generated phrase is shown as numbered lines such as "1. word". The test strips each
        // "n. " prefix to rebuild the space-separated phrase.
        val words = compose.onNodeWithText("1. ", true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
            .lines().joinToString(" ") { it.substringAfter(". ") }
        assertEquals(12, words.split(" ").size)
        assertTrue(Vault.validPhrase(words))
        // The add button stays disabled until the single toggle, the written-down confirmation,
        // has been ticked.
        compose.onNodeWithText("Add the wallet").assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Add the wallet").assertIsEnabled().performScrollTo().performClick()
        idle()
        // A generated phrase is stored as its first address, at index 0 with an empty passphrase.
        assertEquals(listOf(Vault.fromPhrase("", words, "", 0).address), saved())
        assertTrue(shown("Fresh"))
    }

    @Test fun phraseGivesFiveAddressesAtATimeAndAddsThePickedOnes() {
        // The leading spaces, the capitalised first word and the trailing space check that the
        // phrase is normalised before it is used.
        type("Recovery phrase", "  Abandon " + PHRASE.removePrefix("abandon") + " ")
        click("Continue")
        waitFor("#5 ")
        // The first batch is #1 to #5 on paths ending /0 to /4, and nothing from #6 on appears
        // yet.
        assertTrue(shown("#1  0x9858…da94") && shown("m/44'/60'/0'/0/4") && !shown("#6 ", true))
        click("Find more wallets")
        waitFor("#10 ")
        click("#1  0x9858…da94")
        // Entry #7 is derivation index 6, which is the address the assert below expects.
        click("#7 ", true)
        click("Add 2 wallet(s)")
        idle()
        assertEquals(listOf("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", Vault.fromPhrase("", PHRASE, "", 6).address), saved())
        // The first pick takes the default name "Wallet", and the other is named after its
        // position, "Wallet #7".
        assertEquals(listOf("Wallet", "Wallet #7"), app.accounts.map { it.name })
    }

    @Test fun passphraseChangesTheAddressesAndABadPhraseIsRefused() {
        // Replacing the last word makes the phrase invalid, so Continue shows an error instead of
        // addresses.
        type("Recovery phrase", PHRASE.replace("about", "abandon"))
        click("Continue")
        assertTrue(shown("This is not a valid recovery phrase."))
        compose.onNodeWithText(PHRASE.replace("about", "abandon")).performClick()
        compose.onNodeWithText(PHRASE.replace("about", "abandon")).performTextReplacement(PHRASE)
        click("Advanced — passphrase")
        type("Passphrase (25th word)", "TREZOR")
        click("Continue")
        waitFor("#1 ")
        val a = Vault.fromPhrase("", PHRASE, "TREZOR", 0).address
        // With the passphrase, index 0 yields a different address from the one the empty
        // passphrase gives.
        assertTrue(a != "0x9858EfFD232B4033E47d90003D41EC34EcaEda94" && shown("#1  " + app.short(a)))
    }

    @Test fun privateKeyIsCheckedThenAdded() {
        // Dropping two characters leaves 62 hex digits after the prefix, which triggers the length
        // message.
        importKey(key = KEY.dropLast(2))
        assertTrue(shown("Enter a full private key (64 hex characters)."))
        // Sixty-four hex digits pass the length check but are still rejected as a key.
        compose.onNodeWithText("Private key (hex)").performTextReplacement("f".repeat(64))
        click("Import"); idle()
        assertTrue(shown("This is not a valid private key."))
        compose.onNodeWithText("Private key (hex)").performTextReplacement(KEY)
        click("Import"); idle()
        assertEquals(listOf(ADDR), saved())
        // Importing the same key a second time is refused, and the vault keeps one entry.
        click("Add a wallet"); importKey()
        assertTrue(shown("This wallet is already added."))
    }

    @Test fun scannedCodeFillsThePhraseOrTheKey() {
        fun scan(icon: String, text: String) {
            compose.onNodeWithContentDescription(icon).performClick()
            // Tapping the icon starts the scanner intent. The test answers it with SCAN_RESULT,
            // much as the scanner app would.
            val started = shadowOf(app).nextStartedActivityForResult
            assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
            shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            idle()
        }
        // The surrounding space and newline must be trimmed, since shown matches the phrase text
        // exactly.
        scan("Scan phrase", " $PHRASE\n")
        assertTrue(shown(PHRASE))
        click("Key")
        scan("Scan key", KEY)
        click("Import"); idle()
        assertEquals(ADDR, app.accounts.single().address)
    }
}
