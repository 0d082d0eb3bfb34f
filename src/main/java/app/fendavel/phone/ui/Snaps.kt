package app.fendavel.phone.ui

import android.app.AlertDialog
import app.fendavel.phone.App
import app.fendavel.phone.read.Reader
import org.json.JSONObject

/** One-off translation of the whole picture. */
object Snaps {
    /** Reads the last frame; [done] gets the card, or null and the reason. */
    fun take(h: Host, done: (String?, String?) -> Unit) {
        val frame = App.reader?.last ?: return done(null, T("No picture yet"))
        h.io {
            val result = try {
                App.core.takeSnapshot(Reader.rgba(frame), frame.width, frame.height) to null
            } catch (e: Exception) { null to (e.message ?: "$e") }
            h.ui { done(result.first, result.second) }
        }
    }

    /** Shows a card's lines, each English line above its translation. */
    fun got(h: Host, card: String) {
        val lines = JSONObject(card).optJSONArray("lines")
        val text = (0 until (lines?.length() ?: 0)).map { lines!!.getJSONObject(it) }
            .joinToString("\n\n") { it.optString("en") + "\n" + it.optString("text") }
        AlertDialog.Builder(h.act).setTitle(T("The whole picture"))
            .setMessage(text.ifEmpty { T("No text in the picture.") })
            .setPositiveButton(T("Close"), null).show()
    }
}
