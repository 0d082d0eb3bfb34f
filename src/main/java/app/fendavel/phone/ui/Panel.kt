package app.fendavel.phone.ui

import android.view.View
import android.widget.LinearLayout

/** One page of the app; [view] holds what [add] puts on it. */
abstract class Panel(val h: Host) {
    val k: Kit get() = h.k
    val cfg: Cfg get() = h.cfg
    val view = LinearLayout(h.act).apply { orientation = LinearLayout.VERTICAL }

    fun add(v: View) { view.addView(v) }

    /** Grey a control out and stop its input. */
    fun disable(v: View) {
        v.isEnabled = false; v.alpha = .45f
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) disable(v.getChildAt(i))
    }

    /** A short note on a locked profile, null when nothing is locked. */
    fun lockNote(): View? = if (cfg.locked()) k.callout(T("This is a built-in profile: make a copy in Game profile to change it."), k.warn) else null

    abstract fun refresh()
    open fun tick() {}
    open fun lines() {}
    open fun close() {}
}
