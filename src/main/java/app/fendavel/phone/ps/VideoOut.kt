package app.fendavel.phone.ps

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.Surface

/** The surface the console's video is shown on, owned by one view at a time. */
object VideoOut {
    @Volatile private var surface: Surface? = null

    /** True once a frame has been drawn on the current surface. */
    @Volatile var drawing = false
        private set

    fun set(s: Surface?) { synchronized(this) { surface = s; drawing = false } }

    /** Forgets [s] if it is the current surface. */
    fun clear(s: Surface) { synchronized(this) { if (surface === s) { surface = null; drawing = false } } }

    /** Draws one frame, scaled to the surface. */
    fun show(b: Bitmap) {
        synchronized(this) {
            val s = surface?.takeIf { it.isValid } ?: return
            val c = try { s.lockCanvas(null) } catch (e: Exception) { return }
            c.drawBitmap(b, null, Rect(0, 0, c.width, c.height), null)
            s.unlockCanvasAndPost(c)
            drawing = true
        }
    }
}
