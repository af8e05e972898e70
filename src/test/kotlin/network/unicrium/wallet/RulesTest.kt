/*
 * Unit-checks the pure rules without an activity. Amounts must parse exactly and format rounded
 * down. Private keys must be complete and valid. Recovery phrases must normalise, validate and
 * derive known addresses, including the next batch that the add screen lists.
 */
package network.unicrium.wallet

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules the jobs rest on: amounts, keys and phrases.
class RulesTest {
    @Test fun amountsParseExactlyAndFormatRoundingDown() {
        // A comma is taken as the decimal point and spaces are trimmed, so " 1,5 " with 6 decimals
        // becomes 1,500,000.
        assertEquals(BigInteger.valueOf(1_500_000), Chain.parseAmount(" 1,5 ", 6))
        assertEquals(BigInteger.TEN.pow(18), Chain.parseAmount("1", 18))
        // More decimals than allowed, zero, negatives, empty input and junk all give null. Each
        // bad input is also the assertion message, so a failure names it.
        for (bad in listOf("1.0000001", "0", "-1", "", "abc", "1e3x")) assertNull(bad, Chain.parseAmount(bad, 6))
        // Formatting keeps four decimals and rounds down, so 1.23456789 becomes "1.2345" and a
        // single smallest unit prints as "0".
        assertEquals("1.2345", Chain.fmt(BigInteger("1234567890000000000")))
        assertEquals("1000", Chain.fmt(BigInteger.TEN.pow(21)))
        assertEquals("0", Chain.fmt(BigInteger.ONE))
        assertEquals("2.5", Chain.fmt(BigInteger.valueOf(2_500_000), 6))
        assertTrue(Chain.isAddress(" 0x9858EfFD232B4033E47d90003D41EC34EcaEda94 ") && !Chain.isAddress("0x9858"))
    }

    @Test fun keysMustBeFullInRangeScalars() {
        val n = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141"
        // Each listed string is refused with null: one digit short, all zeros, the value n and
        // non-hex characters.
        for (bad in listOf("0x" + "1".repeat(63), "0".repeat(64), n, "g".repeat(64))) assertNull(bad, Vault.fromKey("x", bad))
        // Spaces and an upper-case "0X" prefix are accepted. The key is stored in lower case with
        // "0x", and the address is kept in checksum case.
        val a = Vault.fromKey("x", " 0X" + "AB".repeat(32) + " ")!!
        assertEquals("0x" + "ab".repeat(32), a.key)
        assertEquals(a.address, org.web3j.crypto.Keys.toChecksumAddress(a.address))
    }

    @Test fun phrasesAreNormalisedCheckedAndDerivedOnTheStandardPath() {
        val phrase = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
        // Normalising trims the phrase, lowercases it and collapses runs of spaces.
        assertEquals("abandon about", Vault.normalize("  Abandon   ABOUT "))
        assertTrue(Vault.validPhrase(phrase))
        assertFalse(Vault.validPhrase(phrase.replace("about", "abandon")))
        // An 11-word phrase is invalid.
        assertFalse(Vault.validPhrase(phrase.removeSuffix(" about")))
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", Vault.fromPhrase("w", phrase, "", 0).address)
        // Deriving past the first five gives five more wallets, numbered #6 to #10.
        assertEquals(listOf("Wallet #6", "Wallet #10"), addScreenDeriveMore(5, phrase,
            androidx.compose.runtime.mutableStateOf(""), androidx.compose.runtime.mutableStateOf("")).map { it.name }.let { listOf(it.first(), it.last()) })
        assertTrue(Vault.validPhrase(Vault.newPhrase()))
    }
}
