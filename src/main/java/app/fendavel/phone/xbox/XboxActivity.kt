/*
 * Shows the web player in a full-screen WebView and, while the activity is resumed, copies the
 * window's pixels once a second into a Reader. The Reader hands what it reads to the translate
 * service's picture callback. onCreate builds the reader, publishes it as App.reader and sets the
 * run to READING. onResume and onPause start and stop the copy loop. onDestroy clears App.reader,
 * tells the core there is no picture and marks the run ENDED.
 */
package app.fendavel.phone.xbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.webkit.WebView
import app.fendavel.phone.App
import app.fendavel.phone.read.Levels
import app.fendavel.phone.read.Reader
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import kotlin.concurrent.thread

/** Microsoft's Remote Play web player, full screen; its picture is read while it is shown. */
class XboxActivity : Activity() {
    private val ticks = Handler(Looper.getMainLooper())
    private lateinit var reader: Reader

    /** Copies the window's picture about once a second and reads it off the main thread. */
    private val copy = object : Runnable {
        override fun run() {
            val v = window.decorView
            if (v.width > 0 && v.height > 0) {
                val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                // The copy finishes asynchronously on the ticks handler. Only a successful copy is
                // offered, and it goes on a new thread so reading never blocks the main looper.
                PixelCopy.request(window, b, { if (it == PixelCopy.SUCCESS) thread { reader.offer(b) } }, ticks)
            }
            ticks.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadUrl(PLAYER)
        })
        // The callback passes each read picture on only when TranslateService.picture is set.
        reader = Reader(App.core, Levels.full().toString()) { b -> TranslateService.picture?.invoke(b) }
        App.reader = reader
        Live.set(Live.State.READING)
    }

    override fun onResume() { super.onResume(); ticks.post(copy) }

    /**
     * Each run reposts itself, so removing the callbacks is what stops the loop while the activity
     * is paused.
     */
    override fun onPause() { ticks.removeCallbacks(copy); super.onPause() }

    override fun onDestroy() {
        App.reader = null
        App.core.noPicture()
        Live.set(Live.State.ENDED)
        super.onDestroy()
    }

    companion object {
        const val PLAYER = "https://www.xbox.com/play"
        fun open(ctx: Context) = ctx.startActivity(Intent(ctx, XboxActivity::class.java))
    }
}
