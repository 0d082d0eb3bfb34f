/*
 * Plain stand-in for the console link bindings (ps.chiaki), which need the native remote-play
 * library and a console: neither is on this machine. It sends nothing on the network, finds no
 * console, refuses every link and cannot open a session.
 */
package app.fendavel.phone.ps.chiaki

import android.view.Surface
import java.net.InetSocketAddress
import kotlin.concurrent.thread

object Chiaki {
    /** False: the native library is not in this build. */
    val available = false
}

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
    init { thread(isDaemon = true) { callback(emptyList()) } }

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
            log.log(ChiakiLog.Level.ERROR, "no console answered at ${info.host}: timeout")
            callback(RegistEventFailed)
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

class Session(info: ConnectInfo, logFile: String?, logVerbose: Boolean) {
    init { throw CreateError(ErrorCode.HOST_UNREACH) }

    fun setEventCallback(cb: (Event) -> Unit) {}
    fun setSurface(surface: Surface) {}
    fun start(): ErrorCode = ErrorCode.UNKNOWN
    fun stop() {}
    fun dispose() {}
    fun videoStats(): LongArray = LongArray(8)
    fun decoderName(): String = ""
    fun setLoginPin(pin: String) {}
}
