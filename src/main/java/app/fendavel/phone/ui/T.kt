package app.fendavel.phone.ui

import android.text.TextUtils
import android.view.View
import java.util.Locale

/** UI text: fills each {name} in [s] with its value. */
object T {
    /** True when the UI runs right-to-left. */
    val rtl: Boolean get() = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

    operator fun invoke(s: String, vararg args: Pair<String, Any?>): String =
        args.fold(s) { acc, (k, v) -> acc.replace("{$k}", v.toString()) }
}
