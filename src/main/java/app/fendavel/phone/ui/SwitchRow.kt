package app.fendavel.phone.ui

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

/** A label and a switch; a tap anywhere on the row flips it. */
class SwitchRow(ctx: Context, label: TextView?, on: Boolean, private val changed: (Boolean) -> Unit) : LinearLayout(ctx) {
    private val sw = Switch(ctx).apply { isChecked = on }
    private var quiet = false

    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        label?.let { addView(it, LayoutParams(0, -2, 1f)) }
        addView(sw)
        sw.setOnCheckedChangeListener { _, v -> if (!quiet) changed(v) }
        isClickable = true
    }

    val on: Boolean get() = sw.isChecked

    /** Sets the switch without telling the listener. */
    fun set(v: Boolean) { quiet = true; sw.isChecked = v; quiet = false }

    override fun performClick(): Boolean { super.performClick(); sw.toggle(); return true }
}
