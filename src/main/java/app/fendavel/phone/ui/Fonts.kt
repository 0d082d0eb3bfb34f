package app.fendavel.phone.ui

import android.graphics.Typeface
import app.fendavel.phone.App

/** The fonts a translation can be drawn in: the app's own and the core's. */
object Fonts {
    /** The fonts as (file, name) options, led by the default with the label [main]. */
    fun options(main: String): List<Pair<String, String>> {
        val own = App.ctx.assets.list("fonts")?.toList() ?: emptyList()
        return listOf("" to main) + (own + App.core.fontList()).distinct().map { it to it.substringBeforeLast('.') }
    }

    fun face(k: Kit, name: String): Typeface? = if (name.isEmpty()) null else k.font(name)
}
