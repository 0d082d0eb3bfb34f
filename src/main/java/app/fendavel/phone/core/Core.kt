/*
 * Defines the contract between the phone and a translation backend, with the data types that cross
 * it. Frames go in as raw RGBA bytes with their size through processFrame, and results come back
 * through lines and onScreen, while a registered CoreListener hears when lines change or a status
 * message arrives. The same interface also reaches config as JSON text, translation-service
 * choice, a local server and TV pairing. Picture reading stays on the phone side: a Recognizer
 * returns Seen pieces, and RecognizerAdapter converts them into the core library's own
 * recognized-text type.
 */
package app.fendavel.phone.core

/** What the phone asks of a translation backend. */
interface Core {
    val name: String
    val coreVersion: String
    fun games(): List<Game>
    fun languages(): List<Language>
    fun prepare(game: String, language: String)
    fun processFrame(rgba: ByteArray, width: Int, height: Int): Long
    fun noPicture()
    fun onScreen(): Map<String, String>
    fun lines(max: Int): List<Line>
    /**
     * Passing null clears the listener.
     */
    fun setListener(listener: CoreListener?)
    fun service(): Pair<Service, String>
    fun setService(service: Service, key: String)
    fun configJson(): String
    fun adoptStreamResolutions(ps5: Int, xbox: Int)
    fun updateConfig(patch: String)
    fun memoryStatsJson(): String
    fun memoryClear(): Boolean
    fun pageOptions(game: String): String
    fun screenJson(): String
    fun takeSnapshot(rgba: ByteArray, width: Int, height: Int): String
    fun lanInfo(): String
    fun localViewerUrl(): String?
    fun fontList(): List<String>
    fun perfJson(): String
    fun startServer(): Int
    fun stopServer()
    fun findTvs(): List<Tv>
    fun pairTv(address: String, code: String): PairResult
    fun pairedTvs(): List<Tv>
    fun setTvOn(id: String, on: Boolean): Boolean
    fun forgetTv(id: String)
}

interface CoreListener {
    fun linesChanged()
    fun status(message: String)
}

/** Reads the text in a picture. */
fun interface Recognizer {
    fun read(rgba: ByteArray, width: Int, height: Int): List<Seen>
}

/** A piece of text found in a picture; the rectangle is in pixels. */
data class Seen(val text: String, val x: Int, val y: Int, val w: Int, val h: Int)

/** Hands the phone's recognizer to the core. */
class RecognizerAdapter(private val recognizer: Recognizer) : app.fendavel.core.TextRecognizer {
    /**
     * The core's unsigned sizes are turned into Int with toInt, and each Seen keeps its text and
     * pixel rectangle field for field in the converted result.
     */
    override fun recognize(rgba: ByteArray, width: UInt, height: UInt): List<app.fendavel.core.RecognizedText> =
        recognizer.read(rgba, width.toInt(), height.toInt())
            .map { app.fendavel.core.RecognizedText(it.text, it.x, it.y, it.w, it.h) }
}

data class Game(val id: String, val name: String)
data class Language(val code: String, val name: String, val rtl: Boolean, val english: String)
data class Line(val id: Long, val area: String, val original: String, val translated: String, val atMs: Long)
/**
 * online stays null until a state is known; on defaults to false.
 */
data class Tv(val id: String, val name: String, val address: String, val online: Boolean? = null, val on: Boolean = false)

enum class PairResult { OK, WRONG_CODE, NEW_CODE, NOT_SHARING, UNREACHABLE }

/** Translation services: the engine's name and, where it takes one, the config key of its key. */
enum class Service(val engine: String, val keyName: String?) {
    /**
     * MEMORY and LOCAL take no key, so their keyName is null; DEEPL and OPENAI name the config key
     * that holds theirs.
     */
    MEMORY("memory", null), LOCAL("local", null), DEEPL("deepl", "deepl_key"), OPENAI("openai", "openai_key")
}

class CoreException(message: String) : Exception(message)
