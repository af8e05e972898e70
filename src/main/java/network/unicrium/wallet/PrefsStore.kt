package network.unicrium.wallet

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONTokener

// The app's persisted settings. WalletApp opens them before any activity exists, because
// MainActivity's property initialisers read them.
object PrefsStore {
    private lateinit var prefs: SharedPreferences

    fun open(ctx: Context) { prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE) }

    fun getStr(key: String, def: String): String = prefs.getString(key, null) ?: def
    fun putStr(key: String, v: String) = prefs.edit().putString(key, v).apply()

    // A JSONObject or JSONArray; null when absent or of another kind.
    inline fun <reified T> getJson(key: String): T? =
        getStr(key, "").takeIf { it.isNotEmpty() }?.let { runCatching { JSONTokener(it).nextValue() }.getOrNull() as? T }
    fun putJson(key: String, v: Any) = putStr(key, v.toString())

    // Older versions kept these settings in the default preferences: move them here once.
    fun migrateLegacy(ctx: Context) {
        val old = ctx.getSharedPreferences(ctx.packageName + "_preferences", Context.MODE_PRIVATE)
        for ((k, v) in old.all) if (v is String && !prefs.contains(k)) putStr(k, v)
        old.edit().clear().apply()
    }
}

class WalletApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PrefsStore.open(this)
    }
}
