package app.fendavel.phone.ui

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.Prefs
import app.fendavel.phone.core.Line
import app.fendavel.phone.run.Live

/**
 * Full-screen subtitle view: the current line large and centred, the previous
 * line dimmed above it, and optionally the original English below.
 *
 * Tapping shows the controls, which fade again after 3.5 s. The side buttons
 * step back through earlier lines; after a while the view returns to the
 * newest line on its own. The chosen text size is saved in [Prefs].
 */
class LiveFull(
    private val act: Activity,
    private val k: Kit,
    private val rtl: Boolean,
    private val source: () -> List<Line>,
) {
    var onClose: (() -> Unit)? = null
    private val prefs = Prefs(act)
    private val dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    private val before = act.requestedOrientation
    private val font = k.font("Tajawal-Bold.ttf")
    private val fontLight = k.font("Tajawal-Regular.ttf")

    private val prev = text(0xFF8C8C8C.toInt(), true)   // one line of context, dim
    private val now = text(Color.WHITE, false)   // the line, bright
    private val english = text(0xFF9A9A9A.toInt(), true).apply {
        textDirection = View.TEXT_DIRECTION_LTR
    }
    private val status = TextView(act).apply {
        setTextColor(0xFF6F6F6F.toInt())
        textSize = 11f
        typeface = fontLight
        gravity = Gravity.CENTER
    }

    private val menu = LinearLayout(act)
    private val chrome = mutableListOf<View>()
    private var back = 0                       // lines we've scrolled behind
    private var newest = -1L                   // id of the newest line drawn
    private val toLive = Runnable { back = 0; draw(animate = true) }
    private val dim = Runnable { chrome.forEach { it.animate().alpha(0.25f).setDuration(400) } }

    private val watcher = object : Live.Watcher {
        override fun changed() = draw(false)
    }

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // --- content: the one line, and one quiet line of English beneath ---
        val stage = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(k.dp(36), 0, k.dp(36), 0)
            addView(prev, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = k.dp(18) })
            addView(now, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(english, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = k.dp(10) })
        }

        // --- chrome: the controls, faded while nobody touches the screen ---
        val rotate = icon("") { turn() }
        val more = icon("") { toggleMenu() }
        val leave = icon("") { dialog.dismiss() }
        val older = icon("") { browse(if (rtl) -1 else +1) }
        val newer = icon("") { browse(if (rtl) +1 else -1) }

        menu.orientation = LinearLayout.HORIZONTAL
        menu.gravity = Gravity.CENTER
        menu.visibility = View.GONE
        menu.background = k.round(0xCC1A1A1A.toInt(), 999)
        menu.setPadding(k.dp(8), k.dp(4), k.dp(8), k.dp(4))
        fun step(label: String, by: Float) = TextView(act).apply {
            text = label; setTextColor(Color.WHITE); textSize = 15f; typeface = font
            gravity = Gravity.CENTER; minWidth = k.dp(52); minHeight = k.dp(44)
            textDirection = View.TEXT_DIRECTION_LTR
            isClickable = true; setOnClickListener { resize(by) }
        }
        menu.addView(step("", -SIZE_STEP)); menu.addView(step("", +SIZE_STEP))
        menu.addView(TextView(act).apply {
            // Toggles the original English line under the translation.
            text = ""; setTextColor(Color.WHITE); textSize = 15f; typeface = font
            gravity = Gravity.CENTER; minWidth = k.dp(52); minHeight = k.dp(44)
            textDirection = View.TEXT_DIRECTION_LTR
            isClickable = true; setOnClickListener { prefs.liveEnglish = !prefs.liveEnglish; draw(false) }
        })

        chrome += listOf(rotate, more, leave, older, newer)

        val root = FrameLayout(act).apply {
            setBackgroundColor(Color.BLACK)
            // Controls stay pinned to physical corners even when the text runs
            // right-to-left.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            addView(stage, FrameLayout.LayoutParams(-1, -1))
            addView(rotate, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.LEFT))
            addView(more, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL))
            addView(menu, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                .apply { topMargin = k.dp(64) })
            addView(leave, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.RIGHT))
            addView(older, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.LEFT))
            addView(newer, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL or Gravity.RIGHT))
            addView(status, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
                .apply { bottomMargin = k.dp(14) })
            setOnClickListener { wake() }
            setPadding(k.dp(6), k.dp(6), k.dp(6), 0)
        }
        dialog.setContentView(root)

        dialog.window?.apply {
            addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
        }
        dialog.setOnShowListener { hideSystemBars() }
        dialog.setOnDismissListener {
            Live.unwatch(watcher)
            now.removeCallbacks(toLive); now.removeCallbacks(dim)
            act.requestedOrientation = before
            onClose?.invoke()
        }
    }

    fun show() {
        orient()
        Live.watch(watcher)
        draw(false)
        dialog.show()
        wake()
    }

    /** Redraws, animating the newest line in when it is new. */
    fun update() = draw(animate = true)

    private fun draw(animate: Boolean) {
        val lines = source().takeLast(MAX_LINES).filterNot {
            it.translated.isBlank() && it.original.isBlank()
        }
        val newestId = lines.lastOrNull()?.id ?: -1L
        if (newestId != newest && newest != -1L) back = 0   // a new line arrived, start at live
        val fresh = newestId != newest
        newest = newestId

        val size = prefs.liveTextSize
        now.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        prev.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.62f)
        english.setTextSize(TypedValue.COMPLEX_UNIT_SP, (size * 0.45f).coerceAtLeast(12f))

        if (lines.isEmpty()) {
            prev.text = ""
            english.visibility = View.GONE
            val (mainLine, sub) = when (Live.state) {
                Live.State.READING -> "وصل شد ✓" to
                    "بازی را روی تلویزیون ادامه دهید. هر وقت شخصیت‌ها حرف بزنند، زیرنویس فارسی همین‌جا می‌آید. زیرنویس (Subtitles) بازی باید روشن باشد."
                Live.State.STARTING, Live.State.CONNECTING -> "در حال وصل شدن…" to
                    "چند لحظه صبر کنید؛ کنسول باید روشن و روی همان وای‌فای باشد."
                else -> "ترجمه خاموش است" to "این صفحه را ببندید و «شروع ترجمه» را بزنید."
            }
            prev.text = ""; now.text = mainLine
            now.setTextSize(TypedValue.COMPLEX_UNIT_SP, size * 0.9f)
            prev.visibility = View.GONE
            english.text = sub
            english.textDirection = View.TEXT_DIRECTION_RTL  // Persian prose
            english.setTextColor(0xFFD0D0D0.toInt())
            english.setTextSize(TypedValue.COMPLEX_UNIT_SP, (size * 0.6f).coerceAtLeast(15f))
            english.visibility = View.VISIBLE
        } else {
            back = back.coerceIn(0, lines.size - 1)
            val idx = lines.size - 1 - back
            val line = lines[idx]
            val before = lines.getOrNull(idx - 1)
            prev.visibility = if (before != null) View.VISIBLE else View.GONE
            prev.text = speakersToSpans(before?.translated?.takeIf { it.isNotBlank() } ?: before?.original.orEmpty(), dim = true)
            now.text = speakersToSpans(line.translated.ifBlank { "" }, dim = false)
            english.textDirection = View.TEXT_DIRECTION_LTR
            english.setTextColor(0xFF9A9A9A.toInt())
            english.text = line.original
            english.visibility = if (prefs.liveEnglish && line.original.isNotBlank()) View.VISIBLE else View.GONE
            if (animate && fresh && back == 0) {
                now.alpha = 0f; now.translationY = k.dp(8).toFloat()
                now.animate().alpha(1f).translationY(0f).setDuration(180).start()
            }
        }
        status.text = statusText(lines.size)
    }

    /**
     * Colours a leading speaker label, one colour per speaker name, when it
     * has no digits and at most three parts. Other rows are appended as they are.
     */
    private fun speakersToSpans(text: String, dim: Boolean): CharSequence {
        val out = SpannableStringBuilder()
        text.split(*charArrayOf()).forEachIndexed { i, row ->
            if (i > 0) out.append('\n')
            val match = LABEL.find(row)
            val label = match?.groupValues?.getOrNull(1)?.trim()
            if (match == null || label.isNullOrEmpty() || label.any(Char::isDigit)
                || label.split(*charArrayOf()).size > 3) {
                out.append(row)
                return@forEachIndexed
            }
            val from = out.length
            out.append(label).append(": ")
            val base = PALETTE[Math.floorMod(label.lowercase().hashCode(), PALETTE.size)]
            val colour = if (dim) (base and 0x00FFFFFF) or 0x99000000.toInt() else base
            out.setSpan(ForegroundColorSpan(colour), from, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.setSpan(RelativeSizeSpan(0.8f), from, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            out.append(row.substring(match.range.last + 1).trimStart())
        }
        return out
    }

    private fun statusText(n: Int): String {
        val state = when (Live.state) {
            Live.State.READING ->
                if (Live.cantDisplay) "وصل است · کنسول این صفحه را نشان نمی‌دهد"
                else "وصل است · در حال خواندن"
            Live.State.STARTING, Live.State.CONNECTING -> "در حال وصل شدن"
            Live.State.FAILED -> "" + (Live.detail?.let { " (${it})" } ?: "")
            Live.State.ENDED -> "متوقف شد"
            Live.State.IDLE -> "ترجمه خاموش است"
        }
        return state + "" + n + "" + if (back > 0) " · جمله‌ی قبلی (${back})" else ""
    }

    private fun browse(by: Int) {
        back = (back + by).coerceAtLeast(0)
        draw(false)
        now.removeCallbacks(toLive)
        if (back > 0) now.postDelayed(toLive, 10_000)   // wander back to live on its own
        wake()
    }

    private fun toggleMenu() {
        menu.visibility = if (menu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        wake()
    }

    /** Show the chrome now, fade it again after a quiet moment. */
    private fun wake() {
        chrome.forEach { it.animate().cancel(); it.alpha = 0.8f }
        now.removeCallbacks(dim)
        now.postDelayed(dim, 3_500)
    }

    private fun resize(by: Float) {
        prefs.liveTextSize = (prefs.liveTextSize + by).coerceIn(MIN_SIZE, MAX_SIZE)
        draw(false)
        wake()
    }

    /** auto -> landscape -> portrait -> auto. */
    private fun turn() {
        prefs.liveRotation = when (prefs.liveRotation) {
            "auto" -> "landscape"
            "landscape" -> "portrait"
            else -> "auto"
        }
        orient()
        wake()
    }

    private fun orient() {
        act.requestedOrientation = when (prefs.liveRotation) {
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    private fun hideSystemBars() {
        val window = dialog.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    private fun text(color: Int, light: Boolean) = TextView(act).apply {
        setTextColor(color); typeface = if (light) fontLight else font
        gravity = Gravity.CENTER; setLineSpacing(0f, 1.25f)
        // Right-to-left when the UI runs right-to-left, otherwise left-to-right.
        textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
    }

    private fun icon(label: String, onTap: () -> Unit) = TextView(act).apply {
        text = label; setTextColor(0xFFBDBDBD.toInt()); textSize = 26f
        gravity = Gravity.CENTER; minWidth = k.dp(56); minHeight = k.dp(56)
        alpha = 0.8f
        textDirection = View.TEXT_DIRECTION_LTR
        isClickable = true; setOnClickListener { onTap() }
    }

    companion object {
        const val MAX_LINES = 30
        const val MAX_SIZE = 72f
        const val MIN_SIZE = 16f
        const val SIZE_STEP = 4f

        private val LABEL = Regex("")

        // Speaker colours, picked by the hash of the lower-cased label.
        private val PALETTE = intArrayOf()
    }
}
