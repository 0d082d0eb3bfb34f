/*
 * Turns decoder output into bitmaps: an RGBA ImageReader supplies the surface a decoder draws
 * into, and each image that arrives is copied out, cropped, passed through levels, drawn on
 * VideoOut and handed to onFrame. Call start before reading surface, which is null until then and
 * again after stop.
 */
package app.fendavel.phone.ps

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import app.fendavel.phone.read.Levels

/**
 * A surface a decoder renders into; each frame comes back as a bitmap with [levels] applied,
 * is shown on [VideoOut] and handed to [onFrame].
 */
class GlFrames(
    private val width: Int,
    private val height: Int,
    private val threaded: Boolean,
    private val levels: Levels,
    private val onFrame: (Bitmap) -> Unit,
) {
    private var images: ImageReader? = null
    private var thread: HandlerThread? = null
    val surface: Surface? get() = images?.surface

    /** False when no surface could be made. */
    fun start(): Boolean = try {
        // Up to two images can be held at once, and acquireLatestImage skips any older one still
        // queued.
        val r = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // When not threaded, the handler is null, so the listener runs on the looper of the thread
        // that called start.
        val handler = if (threaded) HandlerThread("frames").also { it.start(); thread = it }.let { Handler(it.looper) } else null
        r.setOnImageAvailableListener({ ir ->
            val img = ir.acquireLatestImage() ?: return@setOnImageAvailableListener
            val plane = img.planes[0]
            // The row stride can be wider than the frame, so the bitmap is made at stride width
            // and cropped to width at the levels step.
            val b = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
            b.copyPixelsFromBuffer(plane.buffer)
            // The image is closed right after the copy, which frees its buffer for the next frame
            // before the slower levels and drawing work.
            img.close()
            val frame = levels.apply(Bitmap.createBitmap(b, 0, 0, width, height))
            VideoOut.show(frame)
            onFrame(frame)
        }, handler)
        images = r
        true
    } catch (e: RuntimeException) {
        false
    }

    fun stop() {
        images?.close(); images = null
        thread?.quitSafely(); thread = null
    }
}
