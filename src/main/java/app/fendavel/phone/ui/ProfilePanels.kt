/*
 * Top-level helpers that read the Schema definitions to build settings content. Two helpers return
 * content groups and switch entries. readerField builds one select field whose choice is written
 * into cfg's JSON under a "readers" object.
 */
package app.fendavel.phone.ui

import android.view.View
import org.json.JSONObject

// ---------------- Settings panels ----------------

fun contentGroups(): List<Pair<String, String>> =
    Schema.list("content_groups").map { it.optString("id") to it.optString("title") }

/** The content_switches entry for [id], null when there is none. */
fun contentText(id: String): JSONObject? =
    Schema.obj("content_switches").optJSONObject(id)

/**
 * One reader-engine picker field. Ids listed in paddle_by_default default to
 * "paddle"; every other id defaults to "system". The choice is stored in
 * cfg's readers object under every id in [keys]; the shown value follows the
 * first. Returns null when there is nothing to choose (no readers schema or
 * no ids).
 */
fun readerField(k: Kit, cfg: Cfg, keys: List<String>): View? {
    val r = Schema.readers ?: return null
    if (keys.isEmpty()) return null
    val direct = r.optJSONArray("paddle_by_default")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    // An empty stored string counts as unset and falls back to the default.
    val saved = cfg.c.optJSONObject("readers")?.optString(keys[0])?.takeIf { it.isNotEmpty() }
    val current = saved ?: if (keys[0] in direct) "paddle" else "system"
    return k.field(T(r.optString("label")),
        k.select(Schema.options(r.optJSONArray("options")), current) { v ->
            val readers = cfg.c.optJSONObject("readers") ?: JSONObject().also { cfg.c.put("readers", it) }
            for (key in keys) readers.put(key, v)
            cfg.touched("readers")
        })
}
