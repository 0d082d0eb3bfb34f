/*
 * Keeps a console remote-play session rendering into a GL surface, passes each decoded frame to
 * the reader, and opens a new session when frames stop arriving. start builds the profile and
 * frame sink, stores what openSession needs to rebuild a session, opens the first session and then
 * starts a watchdog that ticks once a second. The frame callback bumps a counter that the watchdog
 * compares between ticks, and session events set the streaming and cantDisplay flags it reads. The
 * watchdog, the stats poller and stop share the session field and swap or read it under a lock on
 * this object.
 */
package app.fendavel.phone.ps

import android.util.Log
import android.view.Surface

import app.fendavel.phone.ps.chiaki.CantDisplayEvent
import app.fendavel.phone.ps.chiaki.Codec
import app.fendavel.phone.ps.chiaki.ConnectInfo
import app.fendavel.phone.ps.chiaki.ConnectVideoProfile
import app.fendavel.phone.ps.chiaki.ConnectedEvent
import app.fendavel.phone.ps.chiaki.CreateError
import app.fendavel.phone.ps.chiaki.LoginPinRequestEvent
import app.fendavel.phone.ps.chiaki.QuitEvent
import app.fendavel.phone.ps.chiaki.RumbleEvent
import app.fendavel.phone.ps.chiaki.Session
import app.fendavel.phone.ps.chiaki.VideoFPSPreset
import app.fendavel.phone.ps.chiaki.VideoResolutionPreset
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import app.fendavel.phone.read.StreamOptions
import app.fendavel.phone.read.StreamStats

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.min

/**
 * Keeps one PS5 session streaming and hands its frames to [Reader].
 *
 * The watchdog has one rule: if the picture has not moved for a while, stream again.
 * It counts the frames that arrive here itself.
 */
class PsStream(
    private val console: PsConsole,
    private val reader: Reader,
    private val listener: Listener,
    private val logFile: String?
) {
    /**
     * CONNECTING is reported once, for the first session only. STREAMING is reported on every
     * connected event. ENDED or FAILED comes from quit events or setup errors.
     */
    enum class State { CONNECTING, STREAMING, ENDED, FAILED }

    interface Listener {
        fun onState(state: State, detail: String?)
        fun onLoginPin(incorrect: Boolean)
        fun onCantDisplay(cantDisplay: Boolean) {}
    }

    private var gl: GlFrames? = null
    private var session: Session? = null
    private var info: ConnectInfo? = null
    /**
     * Kept from start so the watchdog can open an identical session later without the caller.
     */
    private var surfaceRef: Surface? = null
    private var profileRef: ConnectVideoProfile? = null
    private var optionsRef: StreamOptions? = null

    // Picture watchdog.
    @Volatile var frames = 0L
        /**
         * The GL callback increments this for every frame, including frames the reader throws on.
         * The watchdog only checks whether it changed.
         */
        private set
    @Volatile private var stopped = false
    @Volatile private var streaming = false
    @Volatile private var cantDisplay = false
    private var lastFrames = 0L
    private var lastChange = 0L
    /**
     * Consecutive restarts with no new frame, used for the backoff. It resets to 0 as soon as the
     * frame count moves.
     */
    private var restarts = 0
    private var nextRestartAt = 0L
    private var watchdog: ScheduledExecutorService? = null

    /** Diagnostics, polled when [StreamOptions.stats] is set. */
    var stats: StreamStats? = null
        private set
    private var poller: ScheduledExecutorService? = null

    fun start(resolution: VideoResolutionPreset = VideoResolutionPreset.RES_1080P,
              options: StreamOptions = StreamOptions()) {
        // The profile comes first because the frame sink is sized from its width and height.
        val profile = profile(resolution, options)
        // Frames are counted before the reader sees them. A reader exception is logged and dropped
        // so the frame path keeps running.
        val gl = GlFrames(profile.width, profile.height, options.threaded, Levels.ps5()) { f ->
            frames++
            @Suppress("TooGenericExceptionCaught")
            try { reader.offer(f) } catch (t: RuntimeException) { Log.w(TAG, "frame", t) }
        }
        // If GL cannot start, no session or watchdog is ever created and the only report is
        // FAILED.
        val surface = if (gl.start()) gl.surface else null
        if (surface == null) {
            gl.stop()
            listener.onState(State.FAILED, "video: the phone's GPU could not be used")
            return
        }
        this.gl = gl
        info = ConnectInfo(
            true,
            console.host,
            console.registKey,
            console.rpKey,
            profile,
            // 1 selects software decoding.
            if (options.software) 1 else 0,
            options.lowLatency,
            options.fastRecovery
        )
        surfaceRef = surface
        profileRef = profile
        optionsRef = options
        // Cleared so a stream that was stopped earlier can be started again.
        stopped = false

        // A failed first session has already reported FAILED. No watchdog starts, so there is no
        // automatic retry.
        if (!openSession(firstTime = true)) return
        startWatchdog()
    }

    /** One PS5 session. [start] runs once; the watchdog may need a second. */
    private fun openSession(firstTime: Boolean): Boolean {
        // Returns false when start has not stored its state yet.
        val info = this.info ?: return false
        val surface = surfaceRef ?: return false
        val profile = profileRef ?: return false
        val options = optionsRef ?: StreamOptions()
        val s = try {
            Session(info, logFile, false)
        } catch (e: CreateError) {
            // On a restart, creation errors are not reported to the listener.
            if (firstTime) listener.onState(State.FAILED, e.errorCode.toString())
            return false
        }
        // Guarded by the session, not the flag: a stale callback must never reach the UI
        // of a session that has gone away.
        s.setEventCallback { e ->
            if (session !== s) return@setEventCallback
            when (e) {
                ConnectedEvent -> {
                    streaming = true
                    // Restarts the stall clock at connection, so time spent connecting is not
                    // counted as a frozen picture.
                    lastChange = System.currentTimeMillis()
                    listener.onState(State.STREAMING, null)
                }
                is LoginPinRequestEvent -> listener.onLoginPin(e.pinIncorrect)
                is QuitEvent -> {
                    // With streaming false and no restart pending, watch does nothing, so a quit
                    // from the console never triggers a restart.
                    restarts = 0
                    streaming = false
                    listener.onState(
                        if (e.reason.isError) State.FAILED else State.ENDED,
                        e.reasonString ?: e.reason.toString()
                    )
                }
                is RumbleEvent -> Unit // The pad is not forwarded.
                is CantDisplayEvent -> {
                    // While this is set, watch waits 12 s instead of 4 s before treating the
                    // picture as stalled.
                    cantDisplay = e.cantDisplay
                    listener.onCantDisplay(e.cantDisplay)
                }
            }
        }
        s.setSurface(surface)
        // Published before s.start() so that events raised during start pass the identity check in
        // the callback. Both run under the lock, so that a stop since watch checked is seen and no
        // session starts after it.
        val code = synchronized(this) {
            if (stopped) { s.dispose(); return false }
            session = s
            // Only the first session gets a poller. The poller reads the session field each tick, so
            // it follows restarts.
            if (options.stats && firstTime) pollStats(s, profile)
            if (firstTime) listener.onState(State.CONNECTING, null)
            s.start()
        }
        // On a restart, a failed start is silent: the watchdog, with its restart pending, opens
        // another after the stall limit.
        if (!code.isSuccess) {
            if (firstTime) listener.onState(State.FAILED, code.toString())
            return false
        }
        return true
    }

    private fun startWatchdog() {
        // A single thread means watch never overlaps itself, so the counters it keeps are only
        // touched from this thread and the event callback.
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ps-watchdog").apply { isDaemon = true }
        }
        watchdog = exec
        lastChange = System.currentTimeMillis()
        // The first check runs after 1 s. Each later check runs 1 s after the previous one
        // finishes.
        exec.scheduleWithFixedDelay({
            // A watchdog that dies is a picture that never comes back. Catch broadly.
            @Suppress("TooGenericExceptionCaught")
            try { watch() } catch (t: Throwable) { Log.w(TAG, "watchdog", t) }
        }, 1, 1, TimeUnit.SECONDS)
    }

    private fun watch() {
        // Nothing is measured until a connected event arrives, except while a restart is pending:
        // a new session that fails or never connects is then opened again.
        if (stopped || !streaming && restarts == 0) return
        val now = System.currentTimeMillis()
        val seen = frames
        if (seen != lastFrames) {
            lastFrames = seen
            lastChange = now
            restarts = 0
            nextRestartAt = 0
            return
        }
        val limit = if (cantDisplay) STALL_CANT_DISPLAY_MS else STALL_MS
        // Both the stall limit since the last frame and the backoff deadline must have passed.
        if (now - lastChange < limit || now < nextRestartAt) return

        // Back off between attempts, up to a minute, so a stall that lasts does not
        // restart the session every few seconds.
        nextRestartAt = now + min(60_000L, 10_000L * restarts++)
        Log.i(TAG, "no picture for ${now - lastChange} ms: opening the session again ($restarts)")

        // The new session counts as connected only once it sends its connected event.
        streaming = false
        synchronized(this) {
            val old = session
            // Clearing the field first makes the old session's late callbacks fail the identity
            // check. It also means the poller sees null rather than a session being disposed.
            session = null
            if (old != null) {
                @Suppress("TooGenericExceptionCaught")
                try { old.stop(); old.dispose() } catch (t: Throwable) { Log.w(TAG, "restart stop", t) }
            }
        }
        // stop may have run during the teardown, and a new session must not be opened after it.
        if (stopped) return
        // This flag came from the old session and would otherwise keep the 12 s limit.
        cantDisplay = false
        lastChange = System.currentTimeMillis()
        openSession(firstTime = false)
    }

    private fun pollStats(s: Session, profile: ConnectVideoProfile) {
        val stats = StreamStats()
        stats.width = profile.width
        stats.height = profile.height
        // Any codec other than H.264 is labelled H.265.
        stats.codec = if (profile.codec == Codec.CODEC_H264) "H.264" else "H.265"
        this.stats = stats
        val exec = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "ps-stats").apply { isDaemon = true }
        }
        poller = exec
        exec.scheduleWithFixedDelay({
            @Suppress("TooGenericExceptionCaught")
            try {
                // Between restarts or after stop the session is null, and the tick is skipped.
                val v = synchronized(this) { session?.videoStats() } ?: return@scheduleWithFixedDelay
                // The fields are filled from fixed positions in the array the session returns.
                stats.received = v[0]; stats.bytes = v[1]; stats.lost = v[2]
                stats.bad = v[3]; stats.decoded = v[4]; stats.decodeUs = v[5]
                stats.decodeCount = v[6]; stats.keyframes = v[7]
                // Asked for until the session reports a decoder name.
                if (stats.decoder.isEmpty()) {
                    stats.decoder = synchronized(this) { session?.decoderName() } ?: ""
                }
            } catch (t: Throwable) {
                Log.w(TAG, "stats", t)
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    fun setLoginPin(pin: String) {
        // Does nothing when no session is open.
        session?.setLoginPin(pin)
    }

    fun stop() {
        // Set first so a watchdog tick already under way returns before reopening a session.
        stopped = true
        watchdog?.shutdownNow()
        watchdog = null
        poller?.shutdownNow()
        poller = null
        synchronized(this) {
            val s = session
            session = null
            if (s != null) {
                s.stop()
                s.dispose()
            }
        }
        // The GL sink is stopped last, after no session can render into its surface.
        gl?.stop()
        gl = null
    }

    companion object {
        private const val TAG = "PsStream"

        /** How long to wait before concluding the picture has stopped. */
        private const val STALL_MS = 4_000L

        /** Used once the console has reported that it can't display the stream. */
        private const val STALL_CANT_DISPLAY_MS = 12_000L

        fun profile(resolution: VideoResolutionPreset, options: StreamOptions): ConnectVideoProfile {
            // Only exactly 60 selects 60 fps. Any other value, 50 for example, gives 30 fps.
            val fps = if (options.fps == 60) VideoFPSPreset.FPS_60 else VideoFPSPreset.FPS_30
            val codec = if (options.h265) Codec.CODEC_H265 else Codec.CODEC_H264
            val p = ConnectVideoProfile.preset(resolution, fps, codec)
            // 0 keeps the preset's bitrate.
            return if (options.bitrateKbps > 0) p.copy(bitrateKbps = options.bitrateKbps) else p
        }
    }
}
