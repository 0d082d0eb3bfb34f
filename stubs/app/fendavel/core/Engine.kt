/*
 * Stand-in for the native translation core's Kotlin bindings (app.fendavel.core), which are not
 * to be had here. It does the work its callers rely on in plain Kotlin: the config JSON kept in a
 * file, areas read from recognised frames into recent lines, translation from the memory or the
 * device translator, and a TV viewer server on loopback at the port it is given. TVs are devices:
 * the ones on this machine are announced by the setting fendavel.tvs, "name,address,code" entries
 * split by ";", where code is the pairing code that TV shows.
 */
package app.fendavel.core

import com.sun.jna.Pointer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

sealed class CoreException(message: String) : Exception(message) {
    class Failed(val reason: String) : CoreException(reason)
}

sealed class PairException : Exception() {
    class WrongCode : PairException()
    class TooMany : PairException()
    class NotSharing : PairException()
    class Unreachable : PairException()
}

enum class PsLinkFailureKind { WRONG_PIN, ACCOUNT, SCREEN_CLOSED, NOT_FOUND, OTHER }

data class TranslatedLine(val area: String, val en: String, val text: String)
data class RecentLine(val id: ULong, val area: String, val en: String, val text: String, val atMs: ULong)
data class GameInfo(val id: String, val name: String)
data class LanguageInfo(val code: String, val name: String, val native: String, val rtl: Boolean)
data class FoundTv(val id: String, val name: String, val address: String, val connected: Boolean)
data class PairedTv(val id: String, val name: String, val online: Boolean, val on: Boolean)
data class PsnAccount(val accountId: String)
data class RecognizedText(val text: String, val x: Int, val y: Int, val w: Int, val h: Int)

interface TextRecognizer {
    fun recognize(rgba: ByteArray, width: UInt, height: UInt): List<RecognizedText>
}

interface DeviceTranslator {
    /** The translation of [text], or null when there is none. */
    fun translate(text: String, context: List<Pair<String, String>>): String?
}

interface EngineListener {
    fun onTranslation(line: TranslatedLine)
    fun onStatus(message: String)
    fun onEvent(name: String, json: String)
    fun onScreen(layoutJson: String)
}

@Volatile private var deviceTranslator: DeviceTranslator? = null

fun setDeviceTranslator(t: DeviceTranslator) { deviceTranslator = t }

fun coreVersion(): String = "0.1-standin"

fun languages(): List<LanguageInfo> = listOf(
    LanguageInfo("fa", "Persian", "فارسی", true),
    LanguageInfo("ar", "Arabic", "العربية", true),
    LanguageInfo("en", "English", "English", false),
    LanguageInfo("de", "German", "Deutsch", false),
)

/** The eight-digit PIN in what was typed, spaces and dashes aside. */
fun psPinOf(typed: String): UInt? =
    typed.filter { it != ' ' && it != '-' }.takeIf { it.length == 8 && it.all(Char::isDigit) }?.toUInt()

/** Reads a failed console link's log for its cause. */
fun psLinkFailure(log: List<String>): PsLinkFailureKind {
    val text = log.joinToString("\n").lowercase()
    return when {
        "pin" in text && ("incorrect" in text || "wrong" in text) -> PsLinkFailureKind.WRONG_PIN
        "account" in text -> PsLinkFailureKind.ACCOUNT
        "screen" in text || "not in registration" in text -> PsLinkFailureKind.SCREEN_CLOSED
        "timeout" in text || "unreachable" in text || "no route" in text -> PsLinkFailureKind.NOT_FOUND
        else -> PsLinkFailureKind.OTHER
    }
}

// Console sign-in is a service that is not rebuilt here: a plain stand-in on this machine, where
// a non-empty sign-in code gives an account id (8 bytes in Base64) made from it.
fun psnLoginUrl(): String = "http://127.0.0.1/psn-login"

fun psnIsRedirect(url: String): Boolean = url.startsWith("http://127.0.0.1/psn-redirect")

fun psnAccount(code: String): PsnAccount {
    if (code.isEmpty()) throw CoreException.Failed("no sign-in code")
    val id = java.security.MessageDigest.getInstance("SHA-256").digest(code.toByteArray()).copyOf(8)
    return PsnAccount(java.util.Base64.getEncoder().encodeToString(id))
}

class Engine(
    dataDir: String,
    dbDir: String,
    private val recognizer: TextRecognizer,
    private val listener: EngineListener,
) {
    private val configFile = File(dataDir).also { it.mkdirs() }.resolve("config.json")
    private val memoryFile = File(dbDir).also { it.mkdirs() }.resolve("memory.json")
    private var config = if (configFile.exists()) JSONObject(configFile.readText()) else defaults()
    private val memory = if (memoryFile.exists()) JSONObject(memoryFile.readText()) else JSONObject()
    private val recent = ArrayList<RecentLine>()
    private val current = HashMap<String, String>()
    /** Each area's translated text, as the viewer page shows it. */
    private val shownText = HashMap<String, String>()
    private var wrongCodes = 0
    private var nextId = 1UL
    private var server: HttpServer? = null

    fun games(): List<GameInfo> = listOf(GameInfo("gta6", "Grand Theft Auto VI"), GameInfo("other", "Other game"))

    @Synchronized
    fun prepare(game: String, language: String) {
        if (games().none { it.id == game }) throw CoreException.Failed("unknown game: $game")
        config.put("game", game)
        save()
        listener.onStatus("ready: $game ($language)")
    }

    /** Reads the frame at [address]; returns the number of areas whose text changed. */
    fun processFrameAt(address: ULong, length: ULong, width: UInt, height: UInt): ULong {
        val rgba = ByteArray(length.toInt())
        Pointer(address.toLong()).read(0, rgba, 0, rgba.size)
        val seen = recognizer.recognize(rgba, width, height)
        val w = width.toDouble(); val h = height.toDouble()
        var changed = 0UL
        val areas = activeProfile()?.optJSONArray("areas") ?: JSONArray()
        for (i in 0 until areas.length()) {
            val a = areas.getJSONObject(i)
            if (!a.optBoolean("enabled", true)) continue
            val en = seen.filter {
                val cx = (it.x + it.w / 2.0) / w; val cy = (it.y + it.h / 2.0) / h
                cx >= a.optDouble("x") && cx <= a.optDouble("x") + a.optDouble("w") &&
                    cy >= a.optDouble("y") && cy <= a.optDouble("y") + a.optDouble("h")
            }.joinToString(" ") { it.text.trim() }.trim()
            val id = a.optString("id")
            if ((current[id] ?: "") == en) continue
            current[id] = en
            changed++
            val text = if (en.isEmpty()) "" else translate(en)
            shownText[id] = text
            synchronized(this) {
                if (en.isNotEmpty()) recent.add(RecentLine(nextId++, id, en, text, System.currentTimeMillis().toULong()))
                while (recent.size > 200) recent.removeAt(0)
            }
            listener.onTranslation(TranslatedLine(id, en, text))
        }
        return changed
    }

    private fun translate(en: String): String {
        memory.optString(en).takeIf { it.isNotEmpty() }?.let { return it }
        if (config.optString("engine") == "memory") return ""
        val context = synchronized(this) { recent.takeLast(3).map { it.en to it.text } }
        val text = deviceTranslator?.translate(en, context) ?: return ""
        memory.put(en, text); memoryFile.writeText(memory.toString())
        return text
    }

    fun noPicture() {
        for (id in current.keys.toList()) listener.onTranslation(TranslatedLine(id, "", ""))
        current.clear(); shownText.clear()
    }

    @Synchronized
    fun recentLines(max: UInt): List<RecentLine> = recent.takeLast(max.toInt())

    @Synchronized
    fun configJson(): String = config.toString()

    @Synchronized
    fun updateConfig(patch: String) {
        val p = try { JSONObject(patch) } catch (e: Exception) { throw CoreException.Failed("bad config: ${e.message}") }
        for (key in p.keys()) config.put(key, p.get(key))
        save()
    }

    fun adoptStreamResolutions(ps5: UInt, xbox: UInt) {
        updateConfig(JSONObject().put("ps5_resolution", ps5.toInt()).put("xbox_resolution", xbox.toInt()).toString())
    }

    fun memoryStatsJson(): String = JSONObject().put("lines", memory.length()).toString()

    fun memoryClear() {
        memory.keys().asSequence().toList().forEach { memory.remove(it) }
        memoryFile.delete()
    }

    fun pageOptions(game: String): String = JSONObject().put("game", game).put("pages", JSONArray()).toString()

    fun screenJson(): String = JSONObject(current as Map<*, *>).toString()

    /** Reads the whole picture at once and returns its lines as a card. */
    fun takeSnapshot(rgba: ByteArray, width: UInt, height: UInt): String {
        val lines = JSONArray()
        for (t in recognizer.recognize(rgba, width, height)) {
            lines.put(JSONObject().put("en", t.text).put("text", translate(t.text)))
        }
        return JSONObject().put("lines", lines).toString()
    }

    fun lanInfo(): String = JSONObject().put("port", server?.address?.port ?: 0).toString()

    fun localViewerUrl(): String = "http://127.0.0.1:${server?.address?.port ?: 0}/?device=phone"

    fun fontList(): List<String> = emptyList()

    fun perfJson(): String = JSONObject().put("lines", recent.size).toString()

    /** Serves the viewer page on this machine; the host comes from the fendavel.tv.host setting. */
    @Synchronized
    fun startTvServer(port: UShort): UShort {
        server?.let { return it.address.port.toUShort() }
        val host = InetAddress.getByName(System.getProperty("fendavel.tv.host", "127.0.0.1"))
        val s = HttpServer.create(InetSocketAddress(host, port.toInt()), 0)
        s.createContext("/") { ex ->
            // Nothing shows while overlays are off, nor on the phone's own page while its overlays are off.
            val off = !config.optBoolean("overlays_enabled", true) ||
                ex.requestURI.query == "device=phone" && !config.optBoolean("device_overlays", true)
            val body = ("<html><body style=\"background:transparent\">" +
                (if (off) "" else shownText.values.filter { it.isNotEmpty() }.joinToString("") { "<p>" + it.replace("<", "&lt;") + "</p>" }) +
                "</body></html>").toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return s.address.port.toUShort()
    }

    @Synchronized
    fun stopTvServer() { server?.stop(0); server = null }

    /** The TVs announced on this machine, as (name, address, code). */
    private fun announced(): List<Triple<String, String, String>> = System.getProperty("fendavel.tvs", "")
        .split(";").map { it.split(",").map(String::trim) }.filter { it.size == 3 }.map { Triple(it[0], it[1], it[2]) }

    /** The paired TVs kept in the config, by id (the TV's address). */
    private fun pairedTvs(): JSONArray = config.optJSONArray("tvs") ?: JSONArray().also { config.put("tvs", it) }

    private fun pairedTv(id: String) = (0 until pairedTvs().length()).map { pairedTvs().getJSONObject(it) }.firstOrNull { it.optString("id") == id }

    @Synchronized
    fun findTvs(): List<FoundTv> = announced().map { (name, address) -> FoundTv(address, name, address, pairedTv(address) != null) }

    /** Pairs the TV at [address] with the [code] it shows; three wrong codes in a row make too many. */
    @Synchronized
    fun pairTv(address: String, code: String, device: String) {
        val tv = announced().firstOrNull { it.second == address } ?: throw PairException.Unreachable()
        if (code != tv.third) {
            if (++wrongCodes < 3) throw PairException.WrongCode()
            wrongCodes = 0
            throw PairException.TooMany()
        }
        wrongCodes = 0
        if (pairedTv(address) == null) pairedTvs().put(JSONObject().put("id", address).put("name", tv.first).put("on", true))
        save()
    }

    @Synchronized
    fun listTvs(): List<PairedTv> {
        val online = announced().map { it.second }
        return (0 until pairedTvs().length()).map { pairedTvs().getJSONObject(it) }
            .map { PairedTv(it.optString("id"), it.optString("name"), it.optString("id") in online, it.optBoolean("on")) }
    }

    @Synchronized
    fun setTvOn(id: String, on: Boolean): Boolean {
        val tv = pairedTv(id) ?: return false
        tv.put("on", on); save()
        return true
    }

    @Synchronized
    fun removeTv(id: String) {
        val left = JSONArray()
        (0 until pairedTvs().length()).map { pairedTvs().getJSONObject(it) }.filter { it.optString("id") != id }.forEach { left.put(it) }
        config.put("tvs", left); save()
    }

    fun readPagesFolder(dir: String, paddle: Boolean, fresh: Boolean): String =
        JSONObject().put("pages", File(dir).list()?.size ?: 0).toString()

    /** The profile in use, built-in or the user's; it holds the read areas. */
    @Synchronized
    private fun activeProfile(): JSONObject? = listOf("builtin_profiles", "profiles")
        .flatMap { k -> config.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList() }
        .firstOrNull { it.optString("id") == config.optString("profile") }

    private fun save() { configFile.writeText(config.toString()) }

    private fun defaults() = JSONObject()
        .put("engine", "local").put("target_lang", "fa").put("profile", "gta6")
        .put("builtin_profiles", JSONArray().put(JSONObject().put("id", "gta6").put("name", "GTA VI").put("game", "gta6")
            .put("style", JSONObject().put("font_size", 24).put("color", "#FFFFFF"))
            .put("areas", JSONArray().put(JSONObject().put("id", "subtitles").put("name", "Subtitles").put("enabled", true)
                .put("x", 0.1).put("y", 0.8).put("w", 0.8).put("h", 0.15).put("placement", "over")))))
        .put("profiles", JSONArray())
}
