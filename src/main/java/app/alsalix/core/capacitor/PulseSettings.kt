package app.alsalix.core.capacitor

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings, kept in its own preferences file across restarts.
 */
object PulseSettings {
    private const val FILE = "pulse_settings"
    private const val WS_URL = "ws_url"
    private const val API_URL = "api_url"
    private const val MEDIA_ORIGINS = "media_origins"
    private const val PUSH_TOKEN = "push_token"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The gateway's WebSocket URL, or null before the first `configure`. */
    fun wsUrl(context: Context): String? = prefs(context).getString(WS_URL, null)

    fun setWsUrl(context: Context, url: String) {
        prefs(context).edit().putString(WS_URL, url).apply()
    }

    /** The gateway's HTTP API URL, or null when none was stored. */
    fun apiUrl(context: Context): String? = prefs(context).getString(API_URL, null)

    fun setApiUrl(context: Context, url: String) {
        prefs(context).edit().putString(API_URL, url).apply()
    }

    /** Replaces the origins media may be loaded from. */
    fun setMediaOrigins(context: Context, origins: Set<String>) {
        prefs(context).edit().putStringSet(MEDIA_ORIGINS, origins).apply()
    }

    /** The last push token fetched, or null. */
    fun pushToken(context: Context): String? = prefs(context).getString(PUSH_TOKEN, null)

    /** Stores the push token; null forgets it. */
    fun setPushToken(context: Context, token: String?) {
        prefs(context).edit().apply {
            if (token == null) remove(PUSH_TOKEN) else putString(PUSH_TOKEN, token)
        }.apply()
    }
}
