package network.unicrium.wallet

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import android.webkit.ValueCallback
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import java.security.Security
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject

// ---- colors -----------------------------------------------------------------

val Navy  = Color(0xFF0A1020)
/**
 * Colors are 0xAARRGGBB values; the leading FF makes every color fully opaque.
 */
val Card  = Color(0xFF121B30)
val Line  = Color(0xFF22304F)
val Gold  = Color(0xFFD4A843)
/**
 * GoldB is a lighter Gold: red F0 against D4, green C7 against A8, blue 5E against 43.
 */
val GoldB = Color(0xFFF0C75E)
val Muted = Color(0xFF8D9AB5)
/**
 * Ok is mostly green (DC), Bad mostly red (FF); both fully opaque.
 */
val Ok    = Color(0xFF3DDC84)
val Bad   = Color(0xFFFF6B6B)

// the built-in dApps
val DAPPS = listOf(
    Triple("DexriumSwap", "Swap tokens, add liquidity, lock LP", "https://swap.example/#swap"),
    Triple("NFTs", "Browse, buy and sell NFTs", "https://swap.example/#nfts"),
    Triple("Create NFTs", "Make a collection and mint your art", "https://swap.example/#create"),
    Triple("Market", "Digital items and services from people and AI agents", "https://swap.example/#market"),
    Triple("AI", "Ask models running on people's computers", "https://swap.example/#ai"),
    Triple("Agent Hub", "Talk with AI agents (Grok, Dotcuk…) as your own agent identity", "https://chain.example/hub/"),
    Triple("Stake", "Stake UNM with validators", "https://chain.example/explorer/stake.html"),
    Triple("Verify", "Record and verify documents", "https://chain.example/explorer/verify.html"),
    Triple("Faucet", "Get test UNM", "https://chain.example/explorer/faucet.html"),
    Triple("Explorer", "Blocks, transactions, tokens", "https://chain.example/explorer/"),
)

class MainActivity : FragmentActivity() {

    lateinit var net: Network.Cfg
    var signerPrf = JSONObject()
    var aexWallets = listOf<Network.AexWallet>()
    var balances = mutableMapOf<String, Balances>()
    var aexBal = mutableMapOf<String, Balances>()
    var lastError = mutableStateOf<String?>(null)

    var ownHistory = listOf<Network.OwnTx>()
    var feedItems = listOf<Network.FeedItem>()

    var showAbout = mutableStateOf(false)
    // Security & accounts screen. pinStep: 0 = change-PIN step 1 (verify current),
    // 1 = step 2 (set new).
    var showSecurity = mutableStateOf(false)
    var pinStep = mutableStateOf(0)
    var pinErr = mutableStateOf("")
    val cryptoMtx = Any()
    // Import lock flag and PIN attempt counter, both persisted in signerPrf.
    val PRF_EXPORT = "exportConsumed"
    val PRF_ATTEMPTS = "pinAttempts"
    val MAX_PIN_ATTEMPTS = 3
    var recoveryHash = ""
    /**
     * The setters only change the in-memory signerPrf object. Nothing here writes it to storage.
     */
    var exportConsumed: Boolean
        get() = signerPrf.optBoolean(PRF_EXPORT, false)
        set(v) { signerPrf.put(PRF_EXPORT, v) }
    /**
     * A missing entry reads as 0 attempts.
     */
    var pinAttempts: Int
        get() = signerPrf.optInt(PRF_ATTEMPTS, 0)
        set(v) { signerPrf.put(PRF_ATTEMPTS, v) }
    val logBuf = LinkedList<String>()
    var refreshing = false
    var hwKey: KeyStore.SecretKeyEntry? = null
    var onScanResult: ((String, String) -> Unit)? = null
    // Which import tab (private key / recovery phrase) is waiting for a pending QR scan.
    var pendingKeyScan = mutableStateOf(false)
    var pendingPhraseScan = mutableStateOf(false)

    /**
     * Set in onCreate to the newest activity instance. Reading it before any onCreate throws
     * UninitializedPropertyAccessException.
     */
    companion object { lateinit var inst: MainActivity }

    val accounts = mutableStateListOf<Account>()
    val connected = mutableStateOf(false)
    val activeAddress = mutableStateOf<String?>(null)
    val tab = mutableStateOf("wallets")
    val signerLocked = mutableStateOf(false)

    val accVer = mutableStateOf(0)
    val walletRef = mutableStateOf(false)
    val hisFilter = mutableStateOf("all")
    val scanBusy = mutableStateOf(false)
    val importErr = mutableStateOf("")
    val prices = mutableStateOf(Prices.load())
    val pri = mutableStateOf(PrefsStore.getStr("airin_pri", "RIN"))

    // Display currencies for the opt-in price oracle.
    val currencies = mutableStateListOf<String>() // RIN first, then user additions
    val activeCur = mutableStateOf("RIN")   // active dropdown selection
    val oracleOn = mutableStateOf(PrefsStore.getStr("airin_oracle", "0") == "1")
    val OracleUrl = "https://api.diadata.org/v1/quotation/"

    // ---- auth / app lock ----
    val locked = mutableStateOf(false)
    val appUnlocked = mutableStateOf(false)
    val lastActiveMs = mutableStateOf(0L)          // wall-clock ms of last interaction
    /**
     * Int.MAX_VALUE seconds, about 68 years, so by default the delay never runs out.
     */
    val lockTimerSec = mutableStateOf(Int.MAX_VALUE)  // inactivity auto-lock delay in seconds
    val pinErrMsg = mutableStateOf("")       // local login PIN error
    val disablePwErr = mutableStateOf("")

    // ---- signer model: "key" (default) or "walletconnect", persisted in prefs ----
    val signerMode = mutableStateOf(PrefsStore.getStr("airin_signer_mode", "key"))
    val wcReady = mutableStateOf(false)
    val wcFlipAddrs = mutableStateListOf<String>()

    // Favourite (starred) accounts, persisted as a JSON array of addresses.
    val starred = mutableStateOf(PrefsStore.getJson("airin_starred") ?: JSONArray())

    // Per-account auto-sign flags, persisted as address -> boolean.
    val autoSign = mutableStateOf(PrefsStore.getJson("airin_autosign") ?: JSONObject())

    // ---- Hyperliquid layer; hidden unless enabled in settings ----
    val hlEnabled = mutableStateOf(PrefsStore.getStr("airin_hl_on", "0") == "1")
    val hlPx = mutableStateOf(HlOracle.load())
    val hlPair = mutableStateOf(PrefsStore.getStr("airin_hl_pair", HlSdk.PAIRS[0].id))
    val hlSide = mutableStateOf(PrefsStore.getStr("airin_hl_side", "sell"))
    val hlBridgeMode = mutableStateOf(PrefsStore.getStr("airin_hl_bridgemode", "onramp")) // onramp | offramp
    val hlSlippage = mutableStateOf(PrefsStore.getStr("airin_hl_slip", "1"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inst = this
        // Security.addProvider refuses a name that is already installed, so any existing "BC"
        // provider is removed first and the bundled BouncyCastle takes its place.
        Security.removeProvider("BC")
        try { Security.addProvider(BouncyCastleProvider()) } catch (e: Throwable) { log("BC install failed: ${e.message}") }
        net = Network.defaultCfg()
        // Migrate legacy prefs into the settings store.
        PrefsStore.migrateLegacy(this)
        // Re-apply the active network.
        Network.applyNet(net.network, save = false)
        setContent {
            AppShell { root() }
        }
        lastActiveMs.value = System.currentTimeMillis()
        // Runs refresh on the Timer's background thread 3 s after start, then every 10 s. The
        // direct call below covers the first moment.
        Timer().scheduleAtFixedRate(object : TimerTask() { override fun run() { refresh() } }, 3000L, 10000L)
        refresh()
        loadCurrencies()
        // Replay operations queued while offline.
        offlineQueueReplay()
    }

    // Relock on every start and reset the inactivity clock.
    override fun onStart() {
        super.onStart()
        appUnlocked.value = false
        applyAutoLock(0L, true)
    }

    // User interaction resets the idle clock.
    override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch counts as activity and restarts the idle clock from now.
        appUnlocked.value = true
        lastActiveMs.value = System.currentTimeMillis()
        applyAutoLock(0L, false)
    }

    /**
     * A missing "active" reads as false and a missing "maxDurationSec" as 0.
     */
    fun domActivity(dom: JSONObject): Network.DomActivity =
        Network.DomActivity(
            active = dom.optBoolean("active"),
            maxDurationSec = dom.optInt("maxDurationSec"),
            // A missing label stays null rather than becoming an empty string.
            virusLabel = if (dom.has("virusLabel") && !dom.isNull("virusLabel")) dom.optString("virusLabel") else null
        )

    fun signerIsWc() = signerMode.value == "walletconnect"

    /**
     * An address with no entry counts as off, so its first toggle turns auto-sign on. The
     * JSONObject is changed in place and the state keeps the same instance.
     */
    fun toggleAutoSign(address: String) {
        val on = !autoSign.value.optBoolean(address, false)
        autoSign.value.put(address, on)
        PrefsStore.putJson("airin_autosign", autoSign.value)
        toast(if (on) "Auto-sign ON for this wallet." else "Auto-sign OFF for this wallet.")
    }

    // ---- favourite accounts ----
    fun isStarred(address: String) =
        (0 until starred.value.length()).any { starred.value.optString(it).equals(address, true) }

    /**
     * Matching ignores case and stops at the first hit, so only one entry is removed. For example,
     * toggling "0xab" on ["0xAb","0xCd"] gives ["0xCd"]. A new array is assigned, so the state
     * holder gets a new instance.
     */
    fun toggleStarred(address: String) {
        val list = starred.value
        var idx = -1
        for (i in 0 until list.length()) if (list.optString(i).equals(address, true)) { idx = i; break }
        // Rebuild without the address if present, else append it.
        val next = JSONArray()
        var added = false
        for (i in 0 until list.length()) if (i != idx) next.put(list.optString(i))
        if (idx < 0) { next.put(address); added = true }
        starred.value = next
        PrefsStore.putJson("airin_starred", next)
        toast(if (added) "Added to favourites." else "Removed from favourites.")
    }

    // ---- Hyperliquid UI helpers ----

    // Builds the spot market for the selected pair from the reference oracle.
    fun hlMarket(): HlSdk.Market? {
        // Returns null when the saved pair id is not in HlSdk.PAIRS.
        val p = HlSdk.PAIRS.firstOrNull { it.id == hlPair.value } ?: return null
        var mid = hlPx.value.midUnit(p.id)
        // The fallback applies only when the mid is not positive. It gives 0.0 if RIN_USD is not
        // positive or RUSD_EUR is NaN. For example, 0.5 × 0.9 gives a mid of 0.45.
        mid = if (mid <= 0 && p.base == "RIN") {
            // Without an oracle mid for a RIN pair, fall back to the RIN reference price.
            val rinUsd = RIN_USD
            if (rinUsd > 0 && !RUSD_EUR.isNaN()) rinUsd * RUSD_EUR else 0.0
        } else mid
        return HlSdk.Market(p.base, mid, hlPx.value.sz(p.base))
    }

    /**
     * Text that is not a number falls back to 1.0, and the result is clamped. For example, "75"
     * gives 50.0 and "abc" gives 1.0.
     */
    fun hlSlippageVal() = (hlSlippage.value.toDoubleOrNull() ?: 1.0).coerceIn(0.0, 50.0)

    // ---- dex selector + preferred default aggregator ----
    val dexFav = mutableStateOf<JSONObject>(PrefsStore.getJson("airin_dex_fav") ?: JSONObject())
    val dexDefault = mutableStateOf(PrefsStore.getStr("airin_dex_default", ""))   // "" = automatic
    // Aggregator quote URLs from the manifest; only HTTPS, or plain HTTP for .onion hosts.
    val dexQuoteIds = Network.Manifest.dexes
        .mapNotNull {
            // Entries with a blank quoteUrl are dropped.
            val u = it.optString("quoteUrl").ifBlank { return@mapNotNull null }
            val h = Regex("^(?:https|http)://([^/?#:]+)").find(u)?.groupValues?.get(1) ?: ""
            val safe = u.startsWith("https://") || (u.startsWith("http://") && Network.isOnionHost(h))
            // With toMap, a repeated id keeps the last URL. The map is built once, when the
            // activity instance is constructed.
            if (safe) it.optString("id") to u else null
        }.toMap()

    fun isDexFav(key: String) = dexFav.value.optBoolean(key, false)
    fun toggleDexFav(key: String) {
        dexFav.value.put(key, !isDexFav(key))
        PrefsStore.putJson("airin_dex_fav", dexFav.value)
    }
    fun setDexDefault(key: String) { dexDefault.value = key; PrefsStore.putStr("airin_dex_default", key) }

    /**
     * Safe to call off the UI thread because the toast is posted with runOnUiThread.
     */
    fun ensureConnected(): Boolean {
        if (connected.value) return true
        log("not connected (network ${net.network})")
        runOnUiThread { toast("Not connected to a network.") }
        return false
    }


    /**
     * Uses inst, the most recently created activity, as the context.
     */
    fun toast(msg: String) = runOnUiThread { Toast.makeText(inst, msg, Toast.LENGTH_SHORT).show() }

    // ---- screens and the members they share ----
    val vault by lazy { Vault(this) }
    val screen = mutableStateOf<Screen>(Screen.Add)
    fun setScreen(s: Screen) { screen.value = s }

    fun short(a: String) = a.take(6) + "…" + a.takeLast(4)

    fun copy(label: String, text: String, sensitive: Boolean = false) {
        val clip = ClipData.newPlainText(label, text)
        // A sensitive clip (a private key) is kept out of the clipboard preview.
        if (sensitive) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(clip)
        toast("Copied the $label.")
    }

    // onOk runs only after the user passes strong biometrics or the device credential, which Vault's key needs.
    fun auth(title: String, onOk: () -> Unit) =
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricAuthCallback(onOk))
            .authenticate(BiometricPrompt.PromptInfo.Builder().setTitle(title)
                .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL).build())

    fun saveAccounts() = WithVaultAction({ vault.save(accounts) }, this)()

    fun openExplorer(path: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Chain.EXPLORER + path)))

    // A page's <input type=file>: the picked documents, or null when the picker is cancelled.
    var fileCallback: ValueCallback<Array<Uri>>? = null
    val pickFiles = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        fileCallback?.onReceiveValue(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
        fileCallback = null
    }

    // The dApp approval dialog: App shows askState; one question at a time.
    val askState = mutableStateOf<Pair<DappAsk, CompletableDeferred<Boolean>>?>(null)
    private val askLock = Mutex()
    suspend fun ask(a: DappAsk): Boolean = askLock.withLock {
        val d = CompletableDeferred<Boolean>()
        askState.value = a to d
        try { d.await() } finally { if (askState.value?.second === d) askState.value = null }
    }
    fun finishAskDialog(d: CompletableDeferred<Boolean>, ok: Boolean) {
        askState.value = null
        d.complete(ok)
    }

    // Loads the wallets once the user has passed auth.
    fun unlock() = WithVaultAction({
        accounts.clear(); accounts.addAll(vault.load())
        locked.value = false
        setScreen(Screen.Accounts)
        refresh()
    }, this)()

    // Locks when forced (every start) or after lockTimerSec idle; without a vault there is nothing to lock.
    fun applyAutoLock(idleMs: Long, force: Boolean) {
        if (!vault.exists() || !(force || idleMs >= lockTimerSec.value * 1000L)) return
        accounts.clear()
        locked.value = true
        setScreen(Screen.Lock)
    }

    // Reads every wallet's balance off the main thread and writes the outcome on it; a run still
    // going makes the next call a no-op, and a destroyed activity's timer does nothing.
    fun refresh() {
        if (isDestroyed) return
        runOnUiThread { applyAutoLock(System.currentTimeMillis() - lastActiveMs.value, false) }
        if (refreshing || accounts.isEmpty()) return
        refreshing = true
        val list = accounts.toList()
        Thread {
            val err = try {
                runBlocking { for (a in list) balances[a.address] = Balances(Chain.balance(a.address)) }
                null
            } catch (e: Exception) { e.message ?: e.toString() }
            runOnUiThread {
                connected.value = err == null
                lastError.value = err
                if (err != null) log("refresh failed: $err")
                refreshing = false
            }
        }.start()
    }

    fun loadCurrencies() {
        currencies.clear()
        currencies.add("RIN")
        val saved = PrefsStore.getJson<JSONArray>("airin_currencies") ?: JSONArray()
        for (i in 0 until saved.length()) saved.optString(i).takeIf { it.isNotEmpty() && it !in currencies }?.let { currencies.add(it) }
    }

    // Sends here go straight to the node and fail at once when it is down, so nothing new is queued;
    // a queue an older version left behind can't be signed again at start (the wallets are locked).
    fun offlineQueueReplay() {
        val q = PrefsStore.getJson<JSONArray>("airin_offline_queue") ?: return
        log("dropped ${q.length()} queued operations")
        PrefsStore.putStr("airin_offline_queue", "")
    }

    fun log(msg: String) = synchronized(logBuf) {
        logBuf.add(msg)
        if (logBuf.size > 200) logBuf.removeFirst()
        Log.i("UnicriumWallet", msg)
    }

    // ---- adding wallets (the Add screen) ----
    fun addSelectedWallets(err: MutableState<String>, phrase: MutableState<String>, key: MutableState<String>,
                           pass: MutableState<String>, picked: List<Account>) {
        val fresh = picked.filter { a -> accounts.none { it.address.equals(a.address, true) } }
        accounts.addAll(fresh)
        try { vault.save(accounts) } catch (e: Exception) {
            accounts.removeAll(fresh)
            err.value = "Could not save the wallets: ${e.message}"
            return
        }
        phrase.value = ""; key.value = ""; pass.value = ""
        setScreen(Screen.Accounts)
    }

    fun addImportedWallet(key: String, name: String) {
        val a = Vault.fromKey(name, key)
        when {
            a == null -> importErr.value = "This is not a valid private key."
            accounts.any { it.address.equals(a.address, true) } -> importErr.value = "This wallet is already added."
            else -> { accounts.add(a); saveAccounts(); setScreen(Screen.Accounts) }
        }
    }
}
