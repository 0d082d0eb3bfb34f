/*
 * Plain stand-in for the subtitle account server, which is not to be had here. It signs in with
 * the code it "texts" (kept in [sent], as an SMS would be), keeps sessions in memory, and answers
 * unpaid: every account has no credit, so the site translates nothing and sells no memory.
 */
package app.fendavel.site

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object SubtitleServer {
    /** The last code texted to each number. */
    val sent = ConcurrentHashMap<String, String>()
    private val sessions = ConcurrentHashMap<String, String>()

    /** No captcha is asked for. */
    fun captcha(): String = ""

    fun start(mobile: String, captcha: String): JSONObject {
        sent[mobile] = Random.nextInt(10000, 100000).toString()
        return JSONObject().put("purpose", "login")
    }

    fun resend(mobile: String, purpose: String): JSONObject {
        if (!sent.containsKey(mobile)) return JSONObject().put("error", "ask for a code first")
        return start(mobile, "")
    }

    fun verify(mobile: String, code: String, purpose: String): JSONObject {
        if (sent[mobile] != code) return JSONObject().put("error", "wrong code")
        sent.remove(mobile)
        val token = UUID.randomUUID().toString()
        sessions[token] = mobile
        return JSONObject().put("token", token)
    }

    fun login(assertion: String): JSONObject = JSONObject().put("error", "shop sign-in is not available")

    fun status(token: String): JSONObject =
        if (!sessions.containsKey(token)) JSONObject().put("logged_out", true).put("error", "session ended")
        else JSONObject().put("balance", 0).put("active_here", true)

    fun catalog(): JSONArray = JSONArray().put(JSONObject().put("id", "gta6").put("name", "Grand Theft Auto VI"))

    fun memory(token: String, game: String): JSONObject = JSONObject()

    fun startHere(token: String) {}

    fun topupLink(token: String): String? = null

    fun logout(token: String) { sessions.remove(token) }

    fun translate(token: String, system: String, user: String): JSONObject = JSONObject().put("error", "no credit")
}
