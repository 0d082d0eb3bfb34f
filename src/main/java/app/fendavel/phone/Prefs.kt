/*
 * Wraps the private "prefs" shared-preferences file as typed properties, one key per property,
 * with a default returned while a key is unset. Every setter writes through apply(), so a write is
 * queued in the background rather than waited for, and the next get still sees the new value.
 */
package app.fendavel.phone

import android.content.Context

/** The phone's own settings, beside the core's config. */
class Prefs(ctx: Context) {
    private val p = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** "ps5", "xbox", "card" or "" while none is chosen. */
    var console: String
        get() = p.getString("console", "") ?: ""
        set(v) = p.edit().putString("console", v).apply()
    /** The PS5's login PIN, "" when none is kept. */
    var psLoginPin: String
        get() = p.getString("ps_login_pin", "") ?: ""
        set(v) = p.edit().putString("ps_login_pin", v).apply()
    /**
     * Defaults to true while unset, as do preview and liveEnglish; cardSound and cardSoundAsked
     * default to false.
     */
    var xboxWebPlayer: Boolean
        get() = p.getBoolean("xbox_web_player", true)
        set(v) = p.edit().putBoolean("xbox_web_player", v).apply()
    var preview: Boolean
        get() = p.getBoolean("preview", true)
        set(v) = p.edit().putBoolean("preview", v).apply()
    var cardSound: Boolean
        get() = p.getBoolean("card_sound", false)
        set(v) = p.edit().putBoolean("card_sound", v).apply()
    var cardSoundAsked: Boolean
        get() = p.getBoolean("card_sound_asked", false)
        set(v) = p.edit().putBoolean("card_sound_asked", v).apply()
    var liveEnglish: Boolean
        get() = p.getBoolean("live_english", true)
        set(v) = p.edit().putBoolean("live_english", v).apply()
    /**
     * Unset, the text size is 32f and the rotation is "auto".
     */
    var liveTextSize: Float
        get() = p.getFloat("live_text_size", 32f)
        set(v) = p.edit().putFloat("live_text_size", v).apply()
    var liveRotation: String
        get() = p.getString("live_rotation", "auto") ?: "auto"
        set(v) = p.edit().putString("live_rotation", v).apply()
}
