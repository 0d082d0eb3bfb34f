package app.fendavel.phone.read

import android.graphics.Bitmap
import app.fendavel.phone.core.Core
import java.nio.ByteBuffer

/**
 * Takes a source's frames, hands each to the core to read, and passes a preview-sized copy on to
 * [preview]. A frame that comes while the last is still being read is dropped.
 */
class Reader(private val core: Core, val levels: String = "", private val preview: (Bitmap) -> Unit = {}) {
    @Volatile var read = 0
        private set
    @Volatile var lastMs = 0L
        private set
    /** Frames passed on to the preview. */
    @Volatile var shown = 0
        private set
    /** The last frame offered, for a snapshot. */
    @Volatile var last: Bitmap? = null
        private set
    @Volatile private var busy = false

    fun offer(frame: Bitmap) {
        last = frame
        if (busy) return
        busy = true
        try {
            val t0 = System.currentTimeMillis()
            core.processFrame(rgba(frame), frame.width, frame.height)
            lastMs = System.currentTimeMillis() - t0
            read++
            val w = previewWidth.coerceAtMost(frame.width)
            preview(if (w == frame.width) frame else Bitmap.createScaledBitmap(frame, w, frame.height * w / frame.width, true))
            shown++
        } finally {
            busy = false
        }
    }

    companion object {
        /** Width of the preview copies. */
        @Volatile var previewWidth = 960

        fun rgba(b: Bitmap): ByteArray {
            val bb = ByteBuffer.allocate(b.byteCount)
            b.copy(Bitmap.Config.ARGB_8888, false).copyPixelsToBuffer(bb)
            return bb.array()
        }
    }
}
