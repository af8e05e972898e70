/*
 * Keeps a list of accounts encrypted on disk under an AES-GCM key held in the Android Keystore,
 * and keeps a plain JSON list of token strings beside it. save writes the 12-byte IV followed by
 * the ciphertext, and load reads that same layout back. Both call key(), which requires user
 * authentication, so they succeed only after the user has authenticated within the last 300
 * seconds. The companion builds accounts from raw hex keys, fresh random keys or BIP39 phrases,
 * and all of those paths go through fromKey for validation.
 */
package network.unicrium.wallet

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.math.BigInteger
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.utils.Numeric

class Vault(private val ctx: Context) {
    private val alias = "unicrium_wallet_vault_v1"
    private val file = File(ctx.filesDir, "vault.bin")
    private val tokensFile = File(ctx.filesDir, "tokens.json")

    // key lives in Keystore, the app only ever stores ciphertext
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // The key is generated only when the alias has no key yet, so every later call reuses the
        // same key and earlier vault files stay readable.
        val b = KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(false)
        // On API 30 and above, either strong biometrics or the device credential unlocks the key
        // for 300 seconds. Older versions only get the validity window.
        if (Build.VERSION.SDK_INT >= 30) b.setUserAuthenticationParameters(300, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        else b.setUserAuthenticationValidityDurationSeconds(300)
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(b.build()) }.generateKey()
    }

    fun exists() = file.exists()

    fun load(): MutableList<Account> {
        // A missing vault gives an empty list, so a first run needs no special case.
        if (!file.exists()) return mutableListOf()
        val data = file.readBytes()
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV, and the tag is 128 bits (16 bytes), so a file holds 12 +
        // n + 16 bytes for n bytes of JSON.
        c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
        val json = String(c.doFinal(data, 12, data.size - 12))
        val arr = JSONObject(json).getJSONArray("wallets")
        val out = mutableListOf<Account>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // A wallet entry with a missing field makes getString throw, and the whole load fails.
            out.add(Account(o.getString("name"), o.getString("address"), o.getString("key")))
        }
        return out
    }

    fun save(list: List<Account>) {
        val arr = JSONArray()
        for (a in list) arr.put(JSONObject().put("name", a.name).put("address", a.address).put("key", a.key))
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed here, so the cipher picks a fresh one. It is read back through c.iv
        // below.
        c.init(Cipher.ENCRYPT_MODE, key())
        val json = JSONObject().put("v", 1).put("wallets", arr).toString().toByteArray()
        val enc = c.doFinal(json)
        val tmp = File(ctx.filesDir, "vault.tmp")
        // The IV comes first, matching the offsets that load reads.
        tmp.writeBytes(c.iv + enc)
        if (!tmp.renameTo(file)) { // write to a temp file first, then replace the vault with it
            file.delete(); tmp.renameTo(file)
        }
    }

    /**
     * A missing or unparsable tokens file gives an empty list instead of an error.
     */
    fun tokens(): List<String> = try {
        val a = JSONArray(tokensFile.readText()); (0 until a.length()).map { a.getString(it) } }
        catch (e: Exception) { emptyList() }
    fun saveTokens(list: List<String>) { tokensFile.writeText(JSONArray(list).toString()) }

    companion object {
        // curve order; any valid secp256k1 key must be below this
        private val N = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)

        fun fromKey(name: String, input: String): Account? {
            val clean = input.trim().removePrefix("0x").removePrefix("0X")
            if (!clean.matches(Regex("^[0-9a-fA-F]{64}$"))) return null // exactly 32 bytes, no silent pad
            val big = Numeric.toBigInt(clean)
            if (big.signum() == 0 || big >= N) return null // not a valid secp256k1 scalar
            val creds = Credentials.create(clean)
            // The key is stored as lowercase with a "0x" prefix, and the address is in checksum
            // case.
            return Account(name, Keys.toChecksumAddress(creds.address),
                "0x" + clean.lowercase(Locale.ROOT))
        }

        fun create(name: String): Account {
            val kp = Keys.createEcKeyPair()
            // Zero-padding to 64 hex digits lets a key with leading zero bytes pass the
            // exact-length check in fromKey.
            return fromKey(name, Numeric.toHexStringNoPrefixZeroPadded(kp.privateKey, 64))!!
        }

        /**
         * For example, "  Abandon   ABOUT " becomes "abandon about".
         */
        fun normalize(phrase: String): String =
            phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        fun validPhrase(phrase: String): Boolean = try {
            // Words are counted by single spaces, so the phrase should come from normalize first.
            val words = phrase.split(" ").size
            words in setOf(12, 15, 18, 21, 24) && MnemonicUtils.validateMnemonic(phrase)
        } catch (e: Exception) { false }

        // BIP39 phrase -> account at the standard Ethereum path m/44'/60'/0'/0/index
        fun fromPhrase(name: String, phrase: String, passphrase: String, index: Int): Account {
            val seed = MnemonicUtils.generateSeed(phrase, passphrase)
            val master = Bip32ECKeyPair.generateKeyPair(seed)
            // Adding 0x80000000 hardens 44, 60 and 0. A negative index also sets that top bit.
            val path = intArrayOf(0x80000000.toInt() + 44, 0x80000000.toInt() + 60,
                0x80000000.toInt(), 0, index)
            val derived = Bip32ECKeyPair.deriveKeyPair(master, path)
            return fromKey(name, Numeric.toHexStringNoPrefixZeroPadded(derived.privateKey, 64))!!
        }

        fun newPhrase(): String {
            // 128 bits of entropy plus 4 checksum bits make 132 bits, which is 12 words of 11
            // bits.
            val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) } // 16 bytes = 12 words
            return MnemonicUtils.generateMnemonic(entropy)
        }
    }
}
