package app.fendavel.phone.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import app.fendavel.phone.ps.VideoOut
import org.json.JSONObject

/**
 * The game's picture (16:9) with the read areas drawn over it and, when [drawText] is on, the
 * translation shown in each. With [editAreas] a box is dragged to move it and by its lower
 * right corner to resize it.
 */
class PreviewView(private val k: Kit, private val cfg: Cfg) : View(k.act) {
    var tapped: ((String) -> Unit)? = null
    var madeCustom: (() -> Unit)? = null
    var moved: ((JSONObject) -> Unit)? = null
    var videoChanged: (() -> Unit)? = null
    var editAreas = false
    var overVideo = false
    var drawText = true
    var rtl = true
    var sample: String? = null
        set(v) { field = v; invalidate() }
    var selected: String? = null
        set(v) { field = v; invalidate() }
    var picture: Bitmap? = null
        set(v) { field = v; invalidate() }
    var shown: Map<String, String> = emptyMap()
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var video = false
    private var drag: JSONObject? = null
    private var resizing = false
    private var lastX = 0f
    private var lastY = 0f

    override fun onMeasure(w: Int, h: Int) {
        val width = MeasureSpec.getSize(w)
        setMeasuredDimension(width, width * 9 / 16)
    }

    private fun areas() = cfg.areas().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .filter { it.optBoolean("enabled", true) }

    private fun rect(a: JSONObject) = RectF(
        (a.optDouble("x") * width).toFloat(), (a.optDouble("y") * height).toFloat(),
        ((a.optDouble("x") + a.optDouble("w")) * width).toFloat(), ((a.optDouble("y") + a.optDouble("h")) * height).toFloat())

    override fun onDraw(c: Canvas) {
        if (VideoOut.drawing != video) { video = VideoOut.drawing; videoChanged?.invoke() }
        val pic = picture
        if (pic != null && !(overVideo && video)) c.drawBitmap(pic, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), paint)
        for (a in areas()) {
            val r = rect(a)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = k.dp(if (a.optString("id") == selected) 2 else 1).toFloat()
            paint.color = if (a.optString("id") == selected) k.accentUi else k.muted
            c.drawRect(r, paint)
            val words = if (drawText) shown[a.optString("id")] ?: sample else sample
            if (!words.isNullOrEmpty()) {
                paint.style = Paint.Style.FILL; paint.color = Color.WHITE
                paint.textSize = (r.height() / 2).coerceIn(k.dp(8).toFloat(), k.dp(18).toFloat())
                paint.textAlign = if (rtl) Paint.Align.RIGHT else Paint.Align.LEFT
                c.drawText(words, if (rtl) r.right - 4 else r.left + 4, r.centerY() + paint.textSize / 3, paint)
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hit = areas().lastOrNull { rect(it).contains(e.x, e.y) } ?: return false
                tapped?.invoke(hit.optString("id"))
                if (!editAreas || cfg.locked()) return true
                val r = rect(hit)
                resizing = e.x > r.right - k.dp(16) && e.y > r.bottom - k.dp(16)
                drag = hit; lastX = e.x; lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                val a = drag ?: return true
                val dx = (e.x - lastX) / width.toDouble(); val dy = (e.y - lastY) / height.toDouble()
                lastX = e.x; lastY = e.y
                if (resizing) {
                    a.put("w", (a.optDouble("w") + dx).coerceIn(0.02, 1 - a.optDouble("x")))
                    a.put("h", (a.optDouble("h") + dy).coerceIn(0.02, 1 - a.optDouble("y")))
                } else {
                    a.put("x", (a.optDouble("x") + dx).coerceIn(0.0, 1 - a.optDouble("w")))
                    a.put("y", (a.optDouble("y") + dy).coerceIn(0.0, 1 - a.optDouble("h")))
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { drag?.let { moved?.invoke(it) }; drag = null }
        }
        return true
    }
}
