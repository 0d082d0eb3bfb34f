/*
 * Wraps a native translation engine behind the phone's Core interface. The engine is built with
 * storage under the app's files directory, the adapted recognizer, and a listener that keeps a map
 * from screen area to the text shown there and relays changes and status to whichever CoreListener
 * is set. Frames are copied into a reused direct buffer and handed over by address. Configuration,
 * memory, snapshot, page and TV calls are forwarded, with engine failures rethrown as the app's
 * CoreException. Gamaloop's translator is installed at construction, and prepare clears the shown
 * map before preparing Gamaloop and then the engine.
 */
package app.fendavel.phone.core

import android.content.Context
import android.os.Build
import android.provider.Settings
import app.fendavel.core.Engine
import app.fendavel.core.EngineListener
import app.fendavel.core.PairException
import app.fendavel.core.TranslatedLine
import app.fendavel.phone.gamaloop.Gamaloop
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The backend built on the shared Rust core (`vi-translator-core`). This
 * wrapper hands the core the screen recognizer, forwards its results to the
 * UI, and exposes the TV actions.
 */
class RustCore(context: Context, recognizer: Recognizer) : Core {

    // Direct buffer reused across frames so the core can read the pixels in place.
    private var frameBuf: ByteBuffer? = null
    private val ctx = context.applicationContext
    /**
     * Maps area to current translated text; a concurrent map lets listener updates and onScreen
     * copies overlap without extra locking.
     */
    private val shown = ConcurrentHashMap<String, String>()
    /**
     * Volatile so a listener set from one thread is visible inside the engine callbacks.
     */
    @Volatile
    private var listener: CoreListener? = null
    private val engine: Engine = Engine(
        ctx.filesDir.resolve("vit").path,
        ctx.filesDir.resolve("vit-db").path,
        RecognizerAdapter(recognizer),
        object : EngineListener {
            override fun onTranslation(line: TranslatedLine) {
                // Lines without an area change nothing here but still trigger the refresh below.
                if (line.area.isNotEmpty()) {
                    // An update with both en and text empty clears the area, and one with text
                    // sets it. One with en but empty text, such as en "Start" with text "", keeps
                    // the area's earlier text.
                    when {
                        line.en.isEmpty() && line.text.isEmpty() -> shown.remove(line.area)
                        line.text.isNotEmpty() -> shown[line.area] = line.text
                    }
                }
                // Fires for every translated line, even when the map was left unchanged.
                listener?.linesChanged()
            }

            override fun onStatus(message: String) {
                listener?.status(message)
            }

            // Events and screen layouts are not used on the phone.
            override fun onEvent(name: String, json: String) {}

            override fun onScreen(layoutJson: String) {}
        },
    )

    init {
        // Hand the core Gamaloop's on-device translator.
        app.fendavel.core.setDeviceTranslator(Gamaloop.translator)
    }

    override val name = "vi-translator-core ${app.fendavel.core.coreVersion()}"
    override val coreVersion = app.fendavel.core.coreVersion()

    override fun games(): List<Game> {
        val all = engine.games().map { Game(it.id, it.name) }
        // Without a catalog, offer every game.
        if (Gamaloop.catalog().isEmpty()) return all
        // With a catalog, offer only the games it knows, or all if none match.
        return all.filter { Gamaloop.siteGame(it.id, it.name) != null }.ifEmpty { all }
    }

    override fun languages(): List<Language> =
        app.fendavel.core.languages().map {
            // Falls back to the English name when the native name is empty.
            Language(it.code, it.native.ifEmpty { it.name }, it.rtl, it.name)
        }

    override fun prepare(game: String, language: String) {
        // Drop the previous game's lines at once.
        shown.clear()
        // Mirror the status reported while the game is prepared.
        Gamaloop.prepare(game, engine.games().find { it.id == game }?.name ?: game) {
            listener?.status(it)
        }
        try {
            engine.prepare(game, language)
        } catch (e: app.fendavel.core.CoreException) {
            // Prefers the Failed reason, then the message, then the exception's string form;
            // updateConfig and takeSnapshot map errors the same way.
            throw CoreException((e as? app.fendavel.core.CoreException.Failed)?.reason ?: e.message ?: "$e")
        }
    }

    override fun processFrame(rgba: ByteArray, width: Int, height: Int): Long {
        // The old buffer is kept when it holds at least this frame, so smaller frames reuse it. A
        // larger one, for example a 1920x1080 frame needing 8,294,400 bytes, allocates a new
        // buffer that replaces it.
        val buf = frameBuf?.takeIf { it.capacity() >= rgba.size }
            ?: ByteBuffer.allocateDirect(rgba.size).also { frameBuf = it }
        // Resets the position to zero so the copy starts at the buffer's first byte.
        buf.clear()
        buf.put(rgba, 0, rgba.size)
        // The address stays usable because frameBuf keeps the buffer referenced; the engine is
        // told to read exactly rgba.size bytes from it.
        val address = Pointer.nativeValue(Native.getDirectBufferPointer(buf))
        return engine.processFrameAt(
            address.toULong(),
            rgba.size.toULong(),
            width.toUInt(),
            height.toUInt(),
        ).toLong()
    }

    override fun noPicture() {
        engine.noPicture()
    }

    /**
     * Returns a copy, so callers never see later listener updates.
     */
    override fun onScreen(): Map<String, String> = shown.toMap()

    override fun lines(max: Int): List<Line> {
        return engine.recentLines(max.toUInt())
            .map { Line(it.id.toLong(), it.area, it.en, it.text, it.atMs.toLong()) }
    }

    override fun setListener(listener: CoreListener?) {
        this.listener = listener
    }

    override fun service(): Pair<Service, String> {
        val config = JSONObject(engine.configJson())
        // A missing or unrecognised engine name falls back to MEMORY; services without keyName
        // report an empty key.
        val service = Service.entries.firstOrNull { it.engine == config.optString("engine") }
            ?: Service.MEMORY
        return service to (service.keyName?.let { config.optString(it) } ?: "")
    }

    override fun setService(service: Service, key: String) {
        val patch = JSONObject().put("engine", service.engine)
        // Services without keyName send only the engine field; keys are trimmed first.
        service.keyName?.let { patch.put(it, key.trim()) }
        engine.updateConfig(patch.toString())
    }

    override fun configJson(): String = engine.configJson()

    override fun adoptStreamResolutions(ps5: Int, xbox: Int) {
        // Negative values are clamped to 0 before the unsigned conversion, so -1 cannot wrap to
        // 4294967295.
        engine.adoptStreamResolutions(ps5.coerceAtLeast(0).toUInt(), xbox.coerceAtLeast(0).toUInt())
    }

    override fun updateConfig(patch: String) {
        try {
            engine.updateConfig(patch)
        } catch (e: app.fendavel.core.CoreException) {
            throw CoreException((e as? app.fendavel.core.CoreException.Failed)?.reason ?: e.message ?: "$e")
        }
    }

    override fun memoryStatsJson(): String = engine.memoryStatsJson()

    override fun memoryClear(): Boolean {
        engine.memoryClear()
        // Reports true once engine.memoryClear returns.
        return true
    }

    override fun pageOptions(game: String): String = engine.pageOptions(game)

    override fun screenJson(): String = engine.screenJson()

    override fun takeSnapshot(rgba: ByteArray, width: Int, height: Int): String =
        try {
            engine.takeSnapshot(rgba, width.toUInt(), height.toUInt())
        } catch (e: app.fendavel.core.CoreException) {
            throw CoreException((e as? app.fendavel.core.CoreException.Failed)?.reason ?: e.message ?: "$e")
        }

    override fun lanInfo(): String = engine.lanInfo()

    override fun localViewerUrl(): String = engine.localViewerUrl()

    override fun fontList(): List<String> = engine.fontList()

    override fun perfJson(): String = engine.perfJson()

    /**
     * The engine's 16-bit port is widened to an Int in 0..65535.
     */
    override fun startServer(): Int = engine.startTvServer(PORT.toUShort()).toInt() and 0xffff

    override fun stopServer() = engine.stopTvServer()

    override fun findTvs(): List<Tv> = engine.findTvs()
        // Only TVs that are not connected yet are offered.
        .filter { !it.connected }
        .map { Tv(it.id, it.name, it.address) }

    /**
     * Specific PairException subclasses are caught before the base type, so any other pairing
     * failure maps to UNREACHABLE.
     */
    override fun pairTv(address: String, code: String): PairResult {
        return try {
            engine.pairTv(address.trim(), code.trim(), deviceName())
            PairResult.OK
        } catch (_: PairException.WrongCode) {
            PairResult.WRONG_CODE
        } catch (_: PairException.TooMany) {
            PairResult.NEW_CODE
        } catch (_: PairException.NotSharing) {
            PairResult.NOT_SHARING
        } catch (_: PairException) {
            PairResult.UNREACHABLE
        }
    }

    /**
     * Paired TVs carry no address, only id, name and online and on flags.
     */
    override fun pairedTvs(): List<Tv> = engine.listTvs().map { Tv(it.id, it.name, "", it.online, it.on) }

    override fun setTvOn(id: String, on: Boolean): Boolean = engine.setTvOn(id, on)

    override fun forgetTv(id: String) = engine.removeTv(id)

    /** The device's display name, or its model, sent when pairing a TV. */
    private fun deviceName(): String {
        // A RuntimeException while reading the setting is treated as no setting, so the model name
        // is used.
        val setting = try {
            Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)
        } catch (_: RuntimeException) {
            null
        }
        // A blank device name also falls back to the model, and the result is cut to 60
        // characters.
        val name = setting?.trim()?.takeIf { it.isNotEmpty() } ?: Build.MODEL
        return name.take(60)
    }

    /** Reads a folder of pages through the core. */
    fun readPagesFolder(dir: String, paddle: Boolean, fresh: Boolean): String =
        engine.readPagesFolder(dir, paddle, fresh)

    companion object {
        /** The port the TV server listens on. */
        const val PORT = 8791
    }
}
