/*
 * Runs live translation as a foreground service that reads pictures from the source named in the
 * start intent and publishes progress through Live. Each start shows the notification, stops any
 * source still running and sets STARTING, then opens a PS5 stream or a capture card. Both routes
 * build a Reader, store it in App.reader and send its preview copies to picture. Source states map
 * onto Live's states, and stopSource with onDestroy clear the shared App and Live fields again.
 */
package app.fendavel.phone.run

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CameraCharacteristics
import android.media.ImageReader
import android.os.IBinder
import app.fendavel.phone.App
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.ps.PsConsole
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.PsStream
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader

/** Keeps live translation running in the foreground, from the chosen source. */
class TranslateService : Service() {
    enum class Source { PS5, XBOX, CARD }

    private var ps: PsStream? = null
    private var camera: CameraDevice? = null
    private var images: ImageReader? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A STOP action only stops the service, without showing the notification or starting a
        // source.
        if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
        foreground()
        // Stopping the old source first means a restart never leaves two sources feeding frames.
        stopSource()
        Live.set(Live.State.STARTING)
        // Without a source extra the PS5 is used; a name outside Source makes valueOf throw.
        val source = intent?.getStringExtra(SOURCE)?.let { Source.valueOf(it) } ?: Source.PS5
        when (source) {
            Source.PS5 -> startPs5()
            Source.CARD -> startCard()
            // Xbox pictures come from the web player's page, not from this service.
            Source.XBOX -> Live.set(Live.State.FAILED, "Xbox: open the web player")
        }
        return START_NOT_STICKY
    }

    /**
     * Preview frames go to whatever picture holds when each one arrives, so a page can set or
     * clear it while the stream runs.
     */
    private fun reader(levels: Levels) = Reader(App.core, levels.toString()) { b -> picture?.invoke(b) }.also { App.reader = it }

    private fun startPs5() {
        // Without a saved console, FAILED is set and nothing is started.
        val console: PsConsole = Ps5.saved(this) ?: return Live.set(Live.State.FAILED, "PS5: link a console in Source first")
        Live.set(Live.State.CONNECTING, console.nickname.ifEmpty { console.host })
        // The wake-up is sent before the stream is made and started.
        Ps5.wakeup(console)
        val s = PsStream(console, reader(Levels.ps5()), object : PsStream.Listener {
            override fun onState(state: PsStream.State, detail: String?) = when (state) {
                PsStream.State.CONNECTING -> Live.set(Live.State.CONNECTING, detail)
                PsStream.State.STREAMING -> Live.set(Live.State.READING)
                PsStream.State.ENDED -> Live.set(Live.State.ENDED, detail)
                PsStream.State.FAILED -> Live.set(Live.State.FAILED, detail)
            }
            override fun onLoginPin(incorrect: Boolean) {
                val pin = Prefs(this@TranslateService).psLoginPin
                // A rejected PIN, or none saved, sets FAILED so the wrong PIN is not sent again.
                if (incorrect || pin.isEmpty()) Live.set(Live.State.FAILED, "PS5 asks for its login PIN: enter it in Source")
                else ps?.setLoginPin(pin)
            }
            override fun onCantDisplay(cantDisplay: Boolean) { Live.cantDisplay = cantDisplay; Live.changed() }
        }, null)
        ps = s
        s.start()
        // The stream's stats are published only after start has been called.
        App.streamStats = s.stats
    }

    /** A capture card shows up as an external camera. */
    private fun startCard() {
        val cm = getSystemService(CameraManager::class.java)
        // The first camera whose lens faces outward counts as the card.
        val id = cm?.cameraIdList?.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_EXTERNAL
        }
        if (id == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return Live.set(Live.State.FAILED, "no capture card found")
        }
        // Frames are asked for at a fixed 1280x720, and cardMode reports that same size.
        val r = ImageReader.newInstance(1280, 720, PixelFormat.RGBA_8888, 2)
        images = r
        val reader = reader(Levels.full())
        r.setOnImageAvailableListener({ ir ->
            val img = ir.acquireLatestImage() ?: return@setOnImageAvailableListener
            // The width comes from the row stride at four bytes per pixel, so any padding columns
            // stay in the bitmap passed to the reader.
            val b = Bitmap.createBitmap(img.planes[0].rowStride / 4, img.height, Bitmap.Config.ARGB_8888)
            b.copyPixelsFromBuffer(img.planes[0].buffer); img.close()
            reader.offer(b)
        }, null)
        Live.cardMode = "1280x720"
        // READING is only set once the capture session is configured and its repeating request is
        // running.
        cm.openCamera(id, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                camera = d
                @Suppress("DEPRECATION")
                d.createCaptureSession(listOf(r.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(s: CameraCaptureSession) {
                        val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(r.surface) }
                        s.setRepeatingRequest(req.build(), null, null)
                        Live.set(Live.State.READING)
                    }
                    override fun onConfigureFailed(s: CameraCaptureSession) = Live.set(Live.State.FAILED, "capture card refused")
                }, android.os.Handler(mainLooper))
            }
            // Unplugging sets ENDED while an error sets FAILED; both close the device.
            override fun onDisconnected(d: CameraDevice) { d.close(); Live.set(Live.State.ENDED, "capture card unplugged") }
            override fun onError(d: CameraDevice, error: Int) { d.close(); Live.set(Live.State.FAILED, "capture card error $error") }
        }, null)
    }

    /**
     * The channel is created and the notification shown on every start, before any source work
     * begins.
     */
    private fun foreground() {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("live", "Live translation", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "live").setSmallIcon(R.drawable.ic_translator)
            .setContentTitle("Translating").build())
    }

    /**
     * Clearing App.reader and App.streamStats here tells other pages that nothing runs.
     */
    private fun stopSource() {
        ps?.stop(); ps = null
        camera?.close(); camera = null
        images?.close(); images = null
        App.reader = null; App.streamStats = null; Live.cardMode = null
    }

    override fun onDestroy() {
        stopSource()
        // FAILED is kept so its detail stays visible; any other state turns into ENDED.
        if (Live.state != Live.State.FAILED) Live.set(Live.State.ENDED)
        App.core.noPicture()
        super.onDestroy()
    }

    companion object {
        private const val SOURCE = "source"
        private const val STOP = "stop"
        /** Where preview frames go; the main page sets it. */
        @Volatile var picture: ((Bitmap) -> Unit)? = null

        fun start(ctx: Context, source: Source) {
            // startForegroundService is used, which is why onStartCommand calls foreground first.
            ctx.startForegroundService(Intent(ctx, TranslateService::class.java).putExtra(SOURCE, source.name))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TranslateService::class.java))
        }
    }
}
