/*
 * Gives the panel's surface to VideoOut once it exists, but only if the `mine` lambda returns true
 * at that moment, and always asks VideoOut to clear that surface when it goes away.
 */
package app.fendavel.phone.ui

import android.view.SurfaceHolder
import app.fendavel.phone.ps.VideoOut

/**
 * Hands the Play panel's surface to VideoOut when it is created (only when
 * `mine()` says so) and clears it from VideoOut when it is destroyed.
 */
class PlayPanelShowVideo(private val mine: () -> Boolean) : SurfaceHolder.Callback {
    override fun surfaceCreated(h: SurfaceHolder) { if (mine()) VideoOut.set(h.surface) }
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, ht: Int) {}
    override fun surfaceDestroyed(h: SurfaceHolder) { VideoOut.clear(h.surface) }
}
