/*
 * Plain stand-in for the console link bindings (ps.chiaki), which need the native remote-play
 * library and a console: neither is on this machine. It sends nothing on the network. The console
 * on this machine is announced by the setting fendavel.ps5, "address,PIN" or "address,PIN,login
 * PIN": discovery finds it, registration takes that PIN, and a session to it connects, asking for
 * the login PIN when one is set. It decodes no video.
 */
package app.fendavel.phone.ps.chiaki

import android.view.Surface
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object Chiaki {
    /** True: this stand-in is in the build in place of the native library. */
    val available = true
}

/** The console announced on this machine: its address, the PIN it shows, and its login PIN. */
private class Announced(val host: String, val pin: Int?, val loginPin: String?)

private fun announced(): Announced? = System.getProperty("fendavel.ps5")?.split(",")?.map(String::trim)
    ?.takeIf { it[0].isNotEmpty() }?.let { Announced(it[0], it.getOrNull(1)?.toIntOrNull(), it.getOrNull(2)) }

class CreateError(val errorCode: ErrorCode) : Exception("create failed: $errorCode")

enum class ErrorCode { SUCCESS, UNKNOWN, HOST_UNREACH;
    val isSuccess get() = this == SUCCESS
}

class ChiakiLog(val mask: Int, private val callback: (Level, String) -> Unit) {
    enum class Level(val value: Int) { DEBUG(1), VERBOSE(2), INFO(4), WARNING(8), ERROR(16), ALL(31) }

    fun log(level: Level, msg: String) { if (mask and level.value != 0) callback(level, msg) }

    companion object {
        fun formatLog(level: Level, msg: String) = "[${level.name[0]}] $msg"
    }
}

class DiscoveryHost(val host: String, val isPS5: Boolean)

class DiscoveryServiceOptions(val hostsMax: UInt, val hostDropPings: UInt, val pingMs: UInt, val sendAddr: InetSocketAddress)

class DiscoveryService(options: DiscoveryServiceOptions, callback: (List<DiscoveryHost>) -> Unit) {
    init { thread(isDaemon = true) { callback(listOfNotNull(announced()?.let { DiscoveryHost(it.host, true) })) } }

    fun stop() {}

    companion object {
        fun wakeup(service: DiscoveryService?, host: String, credential: Long, ps5: Boolean) {}
    }
}

enum class Target { PS4_10, PS5_1 }

class RegistInfo(
    val target: Target, val host: String, val broadcast: Boolean,
    val psnOnlineId: String?, val psnAccountId: ByteArray, val pin: Int,
)

class RegistHost(
    val serverNickname: String?, val serverMac: ByteArray, val rpRegistKey: ByteArray, val rpKey: ByteArray,
)

sealed class RegistEvent
object RegistEventCanceled : RegistEvent()
object RegistEventFailed : RegistEvent()
class RegistEventSuccess(val host: RegistHost) : RegistEvent()

class Regist(info: RegistInfo, log: ChiakiLog, callback: (RegistEvent) -> Unit) {
    init {
        thread(isDaemon = true) {
            val console = announced()?.takeIf { it.host == info.host }
            if (console == null) {
                log.log(ChiakiLog.Level.ERROR, "no console answered at ${info.host}: timeout")
                callback(RegistEventFailed)
            } else if (console.pin != info.pin) {
                log.log(ChiakiLog.Level.ERROR, "registration refused: PIN incorrect")
                callback(RegistEventFailed)
            } else {
                val random = SecureRandom()
                val key = "%08x".format(random.nextInt()).toByteArray()
                callback(RegistEventSuccess(RegistHost("PS5", ByteArray(6).also(random::nextBytes), key, ByteArray(16).also(random::nextBytes))))
            }
        }
    }

    fun stop() {}
}

enum class Codec { CODEC_H264, CODEC_H265 }
enum class VideoFPSPreset(val fps: Int) { FPS_30(30), FPS_60(60) }
enum class VideoResolutionPreset(val width: Int, val height: Int, val bitrateKbps: Int) {
    RES_360P(640, 360, 2000), RES_540P(960, 540, 6000), RES_720P(1280, 720, 10000), RES_1080P(1920, 1080, 15000)
}

data class ConnectVideoProfile(val width: Int, val height: Int, val maxFps: Int, val bitrateKbps: Int, val codec: Codec) {
    companion object {
        fun preset(res: VideoResolutionPreset, fps: VideoFPSPreset, codec: Codec) =
            ConnectVideoProfile(res.width, res.height, fps.fps, res.bitrateKbps, codec)
    }
}

class ConnectInfo(
    val ps5: Boolean, val host: String, val registKey: ByteArray, val morning: ByteArray,
    val videoProfile: ConnectVideoProfile, val decoder: Int, val lowLatency: Boolean, val fastRecovery: Boolean,
)

class QuitReason(val isError: Boolean)

sealed class Event
object ConnectedEvent : Event()
class LoginPinRequestEvent(val pinIncorrect: Boolean) : Event()
class QuitEvent(val reason: QuitReason, val reasonString: String?) : Event()
class RumbleEvent(val left: Int, val right: Int) : Event()
class CantDisplayEvent(val cantDisplay: Boolean) : Event()

class Session(private val info: ConnectInfo, logFile: String?, logVerbose: Boolean) {
    private var callback: ((Event) -> Unit)? = null
    private var loginPin: String? = null
    /** Events reach the callback in order, on a thread of their own. */
    private val events = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }

    fun setEventCallback(cb: (Event) -> Unit) { callback = cb }
    fun setSurface(surface: Surface) {}

    /** Connects to the announced console, asking for its login PIN first when it has one. */
    fun start(): ErrorCode {
        val console = announced()?.takeIf { it.host == info.host } ?: return ErrorCode.HOST_UNREACH
        loginPin = console.loginPin
        send(if (loginPin != null) LoginPinRequestEvent(false) else ConnectedEvent)
        return ErrorCode.SUCCESS
    }

    fun stop() = send(QuitEvent(QuitReason(false), "stopped"))
    fun dispose() { events.shutdown() }
    fun videoStats(): LongArray = LongArray(8)
    fun decoderName(): String = ""
    fun setLoginPin(pin: String) = send(if (pin == loginPin) ConnectedEvent else LoginPinRequestEvent(true))

    private fun send(e: Event) { callback?.let { cb -> if (!events.isShutdown) events.execute { cb(e) } } }
}
