/*
 * Root view for the fullscreen play panel: it claims every touch for its own handling, except
 * while the controls are visible, when touches on the buttons or state rows reach those rows.
 */
package app.fendavel.phone.ui

import android.app.Activity
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Fullscreen root that intercepts every touch, except (while the controls
 * are showing) a touch landing on the controls' buttons or state row.
 */
open class PlayPanelFullScreenRoot(
    private val controls: FrameLayout,
    private val buttons: LinearLayout,
    private val state: LinearLayout,
    activity: Activity,
) : FrameLayout(activity) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (controls.visibility == View.VISIBLE) {
            val r = Rect()
            for (v in listOf(buttons, state)) {
                v.getGlobalVisibleRect(r)
                // The touch's raw coordinates are checked against each row's global visible
                // rectangle; returning false lets the row's children receive the gesture.
                if (r.contains(ev.rawX.toInt(), ev.rawY.toInt())) return false
            }
        }
        return true
    }
}
