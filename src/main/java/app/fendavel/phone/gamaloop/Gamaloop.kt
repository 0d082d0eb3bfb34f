/*
 * Keeps the subtitle account's session and cached site data in one process-wide object, with the
 * sign-in token and phone number held in the "gamaloop" shared preferences. Sign-in goes
 * siteCaptcha, then siteStart, then siteVerify, which stores the token; serverLogin is a second
 * route to the same token. ping reads the balance and sets both the cached Status and the stopped
 * reason. prepare loads one game's memory from the catalog that refreshCatalog fills. The
 * translator then uses that memory before asking the site's model.
 */
package app.fendavel.phone.gamaloop

import android.content.Context
import app.fendavel.core.DeviceTranslator
import app.fendavel.phone.App
import app.fendavel.site.SubtitleServer
import org.json.JSONObject

/**
 * The subtitle account: sign-in with a mobile number, balance and status, the site's catalog of
 * games and their subtitle memory, and translation through the site's model.
 */
object Gamaloop {
    /** A sign-in step's answer: the purpose to send on, the next step, or an error. */
    data class Step(val purpose: String = "", val next: String? = null, val error: String? = null)

    /**
     * ok and noCredit are set from one balance test, so after a successful status call exactly one
     * of them is true.
     */
    data class Status(
        val ok: Boolean = false, val loggedOut: Boolean = false, val noCredit: Boolean = false,
        val low: Boolean = false, val balance: Long = 0, val activeHere: Boolean = true,
        val error: String? = null, val message: String? = null,
    )

    private val prefs get() = App.ctx.getSharedPreferences("gamaloop", Context.MODE_PRIVATE)
    @Volatile private var status = Status()
    @Volatile private var games: List<JSONObject> = emptyList()
    @Volatile private var memory: Map<String, String> = emptyMap()

    /** Why subtitles stopped, null while they run. */
    @Volatile var stopped: String? = null
        private set

    private fun token(): String? = prefs.getString("token", null)

    fun loggedIn() = token() != null

    fun phone(): String = prefs.getString("phone", "") ?: ""

    fun lastStatus() = status

    /** The captcha image as base64 (empty when none is needed), or null and the error. */
    fun siteCaptcha(): Pair<String?, String?> = try {
        SubtitleServer.captcha() to null
    } catch (e: Exception) { null to (e.message ?: "$e") }

    /**
     * Every site call here goes through call, so a thrown exception comes back as a Step carrying
     * its message instead of escaping.
     */
    fun siteStart(mobile: String, captcha: String): Step = call {
        val r = SubtitleServer.start(mobile, captcha)
        Step(purpose = r.optString("purpose"), error = r.optString("error").ifEmpty { null })
    }

    fun siteResend(mobile: String, purpose: String): Step = call {
        Step(purpose = purpose, error = SubtitleServer.resend(mobile, purpose).optString("error").ifEmpty { null })
    }

    fun siteVerify(mobile: String, code: String, purpose: String): Step = call {
        val r = SubtitleServer.verify(mobile, code, purpose)
        val token = r.optString("token")
        // Without a token the step keeps its purpose and carries the site's error, or null when
        // the site sent none.
        if (token.isEmpty()) return@call Step(purpose, error = r.optString("error").ifEmpty { null })
        prefs.edit().putString("token", token).putString("phone", mobile).apply()
        Step(purpose, next = "done")
    }

    /** Exchanges the shop app's assertion for a session; null on success, else the message. */
    fun serverLogin(assertion: String): String? = try {
        val r = SubtitleServer.login(assertion)
        val token = r.optString("token")
        // When the answer has no error field, the fallback "sign-in failed" is returned.
        if (token.isEmpty()) r.optString("error", "sign-in failed")
        else { prefs.edit().putString("token", token).putString("phone", r.optString("phone")).apply(); null }
    } catch (e: Exception) { e.message ?: "$e" }

    fun ping(): Status {
        // With no stored token the site is not asked at all; the cached status becomes logged out.
        val token = token() ?: return Status(loggedOut = true).also { status = it }
        status = try {
            val r = SubtitleServer.status(token)
            if (r.optBoolean("logged_out")) {
                // The site's logged-out answer drops the stored token, so loggedIn turns false
                // from then on.
                prefs.edit().remove("token").apply()
                Status(loggedOut = true, error = r.optString("error").ifEmpty { null })
            } else {
                val balance = r.optLong("balance")
                // The balance decides the flags: for example, 50 gives ok and low, because it lies
                // in 1..100, while 0 or below gives noCredit.
                Status(ok = balance > 0, noCredit = balance <= 0, low = balance in 1..LOW, balance = balance,
                    activeHere = r.optBoolean("active_here", true), message = r.optString("message").ifEmpty { null })
            }
        } catch (e: Exception) { Status(error = e.message ?: "$e") }
        // The stopped reason is worked out again on every ping, and a failed call has neither
        // noCredit nor activeHere false, so it also sets stopped back to null.
        stopped = when {
            status.noCredit -> "اعتبار حساب تمام شده است."
            !status.activeHere -> "زیرنویس روی دستگاه دیگری فعال است."
            else -> null
        }
        return status
    }

    fun refreshCatalog() {
        // A failed fetch keeps the games already cached.
        games = try {
            val a = SubtitleServer.catalog()
            (0 until a.length()).map { a.getJSONObject(it) }
        } catch (e: Exception) { games }
    }

    fun catalog(): List<JSONObject> = games

    /** The catalog's entry for a game, by id or by name. */
    fun siteGame(id: String, name: String): JSONObject? =
        games.firstOrNull { it.optString("id") == id || it.optString("name").equals(name, ignoreCase = true) }

    /** Loads the site's subtitle memory for [game]; [status] reports how it went. */
    fun prepare(game: String, name: String, status: (String) -> Unit) {
        val site = siteGame(game, name)
        val token = token()
        // With no catalog match or no token, the memory is cleared and status is never called.
        if (site == null || token == null) { memory = emptyMap(); return }
        memory = try {
            val o = SubtitleServer.memory(token, site.optString("id"))
            o.keys().asSequence().associateWith { o.optString(it) }
        } catch (e: Exception) { status(e.message ?: "$e"); emptyMap() }
        status("${memory.size} lines for $name")
    }

    fun memorySize() = memory.size

    fun startHere() {
        // startHere is only sent while a token exists; the ping that follows then updates
        // activeHere and stopped.
        token()?.let { SubtitleServer.startHere(it) }
        ping()
    }

    fun topupLink(): String? = token()?.let { SubtitleServer.topupLink(it) }

    fun logout() {
        // A failing logout call is ignored, and the local token and phone are removed in either
        // case.
        token()?.let { try { SubtitleServer.logout(it) } catch (_: Exception) {} }
        prefs.edit().remove("token").remove("phone").apply()
        status = Status(loggedOut = true); stopped = null
    }

    /** Translates on-screen English to Persian: memory first, then the site's model. */
    val translator = object : DeviceTranslator {
        override fun translate(text: String, context: List<Pair<String, String>>): String? {
            // A memory hit is returned even without a token and never reaches the site.
            memory[text]?.let { return it }
            val token = token() ?: return null
            val r = try { SubtitleServer.translate(token, Prompt.SYSTEM_FA, Prompt.user(text, context)) }
                catch (e: Exception) { return null }
            // The site's error goes into stopped and the text is not translated, while a thrown
            // call gives null and leaves stopped alone.
            r.optString("error").takeIf { it.isNotEmpty() }?.let { stopped = it; return null }
            return r.optString("text").ifEmpty { null }
        }
    }

    private fun call(f: () -> Step): Step = try { f() } catch (e: Exception) { Step(error = e.message ?: "$e") }

    private const val LOW = 100L
}
