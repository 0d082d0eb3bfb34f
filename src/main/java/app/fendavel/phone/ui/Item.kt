package app.fendavel.phone.ui

import android.view.View
import org.json.JSONObject

/**
 * One settings row from a schema item {"key", "title", "type", ...}: a switch for "bool", a
 * slider for "range" (min, max, step), a font picker for "font", a drop-down for "select"
 * (options), otherwise a text field. [get] reads a key's value and [set] stores a new one.
 */
fun item(k: Kit, it: JSONObject, get: (String) -> Any?, set: (String, Any) -> Unit): View {
    val key = it.optString("key")
    val title = T(it.optString("title"))
    val v = get(key)
    return when (it.optString("type")) {
        "bool" -> k.check(title, v as? Boolean ?: it.optBoolean("default")) { on -> set(key, on) }
        "range" -> {
            val min = it.optDouble("min", 0.0).toFloat(); val step = it.optDouble("step", 1.0).toFloat()
            k.field(title, k.slider(min, it.optDouble("max", 100.0).toFloat(), step,
                (v as? Number)?.toFloat() ?: it.optDouble("default", min.toDouble()).toFloat(),
                { n -> if (step >= 1) n.toInt().toString() else "%.2f".format(n) }) { n -> set(key, if (step >= 1) n.toInt() else n.toDouble()) })
        }
        "font" -> k.field(title, k.select(Fonts.options(T("Main font")), v?.toString() ?: "", title, { f -> Fonts.face(k, f) }) { f -> set(key, f) })
        "select" -> k.field(title, k.select(Schema.options(it.optJSONArray("options")), v?.toString() ?: it.optString("default")) { s -> set(key, s) })
        else -> k.field(title, k.input(v?.toString() ?: "") { s -> set(key, s) })
    }
}
