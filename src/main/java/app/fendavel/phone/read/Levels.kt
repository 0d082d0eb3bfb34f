/*
 * Remaps each colour channel linearly so that black becomes 0 and white becomes 255, clamping
 * whatever lies outside that range.
 */
package app.fendavel.phone.read

import android.graphics.Bitmap

/** Stretches a picture's [black]..[white] range to full range, as limited-range video needs. */
data class Levels(val black: Int, val white: Int) {
    fun apply(b: Bitmap): Bitmap {
        // Full range is left as it is, and the same bitmap is returned.
        if (black == 0 && white == 255) return b
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        // The span is kept at 1 or more, so white equal to black does not divide by zero.
        val span = (white - black).coerceAtLeast(1)
        fun c(v: Int) = ((v - black) * 255 / span).coerceIn(0, 255)
        for (i in px.indices) {
            val p = px[i]
            // Alpha is kept while red, green and blue are each remapped; with the PS5's 16–235
            // range, a value of 125 gives 109*255/219, which is 126 after integer division.
            px[i] = (p and -0x1000000) or (c(p shr 16 and 255) shl 16) or (c(p shr 8 and 255) shl 8) or c(p and 255)
        }
        // A mutable input is changed in place and returned; an immutable one is copied first.
        val out = if (b.isMutable) b else b.copy(Bitmap.Config.ARGB_8888, true)
        out.setPixels(px, 0, b.width, 0, 0, b.width, b.height)
        return out
    }

    override fun toString() = if (black == 0 && white == 255) "" else "levels $black–$white"

    companion object {
        /** The PS5 stream is limited range. */
        fun ps5() = Levels(16, 235)
        fun full() = Levels(0, 255)
    }
}
