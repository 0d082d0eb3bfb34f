/*
 * Runs the main play screen: a stage that stacks a video surface, a preview picture and a
 * transparent overlay web page, plus status, a start/stop button, setting toggles, an outputs card
 * and a rolling log of translated lines. The host calls refresh() to rebuild everything from
 * Live.state and config, tick() for stream stats (re-querying paired TVs every third call),
 * lines() when translations change, and picture() with each new bitmap. A full-screen dialog
 * duplicates the stage with its own preview, surface and web page. While it is open, the full*
 * fields hold its views and bitmaps go to it instead of the inline preview; dismissing it clears
 * those fields and hands the video and last frame back. close() dismisses the dialog and destroys
 * the inline web page.
 */
package app.fendavel.phone.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Insets
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.Prefs
import app.fendavel.phone.R
import app.fendavel.phone.core.CoreException
import app.fendavel.phone.core.Line
import app.fendavel.phone.core.Tv
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.VideoOut
import app.fendavel.phone.ps.chiaki.Chiaki
import app.fendavel.phone.read.Reader
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.xbox.XboxActivity

class PlayPanel(h: Host) : Panel(h) {
    /**
     * Whether the outputs card was last built with overlays turned off; listTvs() compares it
     * against the current setting so flipping the Overlays toggle forces a rebuild.
     */
    private var allOffShown = false
    // خط‌هایی که شناسه‌شان تا این مقدار است، از فهرست پاک شده‌اند
    private var clearedAt = 0L
    /**
     * The full-screen dialog's preview; non-null only while the dialog is open, and picture()
     * sends frames here instead of to the inline preview.
     */
    private var full: PreviewView? = null
    /**
     * True when rotation opened the dialog, so turning back to portrait dismisses only a dialog
     * that rotation opened, never one the user opened with the button.
     */
    private var fullByTurning = false
    private var fullControls: View? = null
    private var fullDialog: Dialog? = null
    private var fullDot: View? = null
    /**
     * fullStatus, fullDot and fullStats point at the dialog's HUD views so fullState() can update
     * them; all are null when no dialog is open, which makes fullState() a no-op.
     */
    private var fullStats: TextView? = null
    private var fullStatus: TextView? = null
    /**
     * The open live-translations full view, refreshed by lines(); cleared through its onClose
     * callback.
     */
    private var liveFull: LiveFull? = null
    /**
     * Null until the local viewer URL has been fetched; once set, the web page draws overlays and
     * the inline preview stops drawing text itself.
     */
    private var overlayUrl: String? = null
    private var ticks = 0
    /**
     * Running state seen by the previous refresh(), so video visibility and the picture reset
     * change only on a transition, not on every refresh.
     */
    private var wasRunning = false

    private val preview = PreviewView(k, cfg)
    // صفحهٔ ویوور overlay، روی پیش‌نمایش
    private val tvPage: WebView = WebView(h.act).apply {
        // A transparent background lets the preview show through, and with clicks and focus off,
        // taps fall through to the preview below. The page stays hidden until refresh() loads a
        // URL.
        setBackgroundColor(0)
        settings.javaScriptEnabled = true
        overlaySizes(settings)
        isClickable = false; isFocusable = false
        visibility = View.GONE
    }
    /** خودِ ویدئو، زیر پیش‌نمایش */
    private val video = SurfaceView(h.act)
    /**
     * Rebuilt from scratch by glance() on each refresh.
     */
    private val glance = k.column()
    private val statusDot = View(h.act)
    private val statusText = k.text("", k.base - 1, k.text, k.bold).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
    }
    private val title = k.text("", k.base + 15, k.text, k.heavy).apply { setLineSpacing(0f, 1f) }
    // پروفایل بازی فعلی
    private val profileChip = k.text("", k.base - 1, k.text, k.bold).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; maxWidth = k.dp(150)
    }
    private val outputs = k.column()
    private var tvs: List<Tv> = emptyList()
    private val log = k.column()
    /**
     * Language list used to decide right-to-left layout; reloaded at the start of each refresh().
     */
    private var langs = App.core.languages()

    init {
        // برند + دسترسی به پروفایل بازی
        add(k.row(
            ImageView(h.act).apply {
                setImageResource(R.mipmap.ic_launcher)
                clipToOutline = true
                outlineProvider = ViewOutlineProvider.BACKGROUND
                background = k.round(0, 12)
                layoutParams = LinearLayout.LayoutParams(k.dp(40), k.dp(40))
            },
            k.grow(k.text("وی\u200cآی ترنسلیتور", k.base + 4, k.text, k.heavy)),
            profileChip.apply {
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    k.tinted(R.drawable.ic_profile, k.text, 18), null, null, null)
                compoundDrawablePadding = k.dp(8)
                background = k.round(k.panel, 999, k.line)
                setPadding(k.dp(14), k.dp(10), k.dp(14), k.dp(10)); gravity = Gravity.CENTER_VERTICAL
                // The whole chip is the tap target and opens the "profile" page; its text is set
                // in refresh().
                isClickable = true; contentDescription = T("Game profile"); setOnClickListener { h.go("profile") }
            },
            spacing = 12,
        ).apply { setPadding(0, k.dp(10), 0, k.dp(2)) })
    }

    /**
     * One button for both actions: startOrStop() decides by Live.state, and refresh() swaps its
     * label, colours and icon to match.
     */
    private val start = k.button(T("Start translating"), true, icon = R.drawable.ic_play) { startOrStop() }.apply {
        textSize = k.base + 3f; minHeight = k.dp(62)
    }
    /**
     * Text is rebuilt per console in refresh(); for "ps5" it may also become tappable through
     * batteryNote().
     */
    private val startNote = k.muted("", true).apply { gravity = Gravity.CENTER; setPadding(k.dp(8), k.dp(8), k.dp(8), 0) }

    /**
     * Fills the stage to explain a missing picture; stageMessage() adds its contents and hides it
     * once a picture or video is showing.
     */
    private val stageMsg = k.column().apply { gravity = Gravity.CENTER }
    /**
     * Shown over the picture only when the fps_badge setting is on and tick() produced text.
     */
    private val stats = k.text("", k.base - 2, Color.WHITE, k.bold).apply {
        setShadowLayer(4f, 0f, 1f, Color.BLACK); setPadding(k.dp(8), k.dp(6), k.dp(8), k.dp(6))
    }
    /**
     * tick() fills it with stream, foreground-app and card-mode details joined by " · ", and hides
     * it while empty.
     */
    private val streamLine = k.text("", k.base - 4, Color.WHITE).apply {
        setShadowLayer(4f, 0f, 1f, Color.BLACK); setBackgroundColor(0x66000000); setPadding(k.dp(6), k.dp(3), k.dp(6), k.dp(3))
        visibility = View.GONE
    }

    init {
        // پیش‌نمایش: عکس + ترجمه از کنسول
        val stage = FrameLayout(h.act).apply {
            background = k.round(k.stage, 22, k.line)
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            // Children are stacked in add order: video at the bottom, then the preview, the
            // overlay page, the message, the stats and the buttons on top. The 0×0 size is a
            // placeholder until pinOver() copies the preview's bounds.
            addView(video, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
            addView(preview, FrameLayout.LayoutParams(-1, -2))
            addView(tvPage, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
            addView(stageMsg, FrameLayout.LayoutParams(-1, -1))
            addView(stats, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
            addView(streamLine, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM or Gravity.START).apply {
                setMargins(0, 0, k.dp(100), 0)
            })
            // ترجمهٔ کل تصویر + تمام‌صفحه، همیشه در دید
            addView(k.row(
                k.iconButton(R.drawable.ic_camera, T("Translate the whole picture")) { snapshot() },
                k.iconButton(R.drawable.ic_fullscreen, T("Full screen")) { fullScreen() },
                spacing = 8,
            ), FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                setMargins(k.dp(10), k.dp(10), k.dp(10), k.dp(10))
            })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
        }
        // انتخاب با لمس
        preview.tapped = { id -> preview.selected = id }
        preview.overVideo = true
        // When video starts or stops, the "no picture" message is re-evaluated.
        preview.videoChanged = { stageMessage() }
        // ویدئو و ویوور دقیقاً روی پیش‌نمایش می‌نشینند
        pinOver(video, preview)
        // The inline surface only claims VideoOut while no full-screen dialog exists; the dialog's
        // own surface takes over otherwise.
        video.holder.addCallback(PlayPanelShowVideo { fullDialog == null })
        pinOver(tvPage, preview)
        add(stage)

        // وضعیت
        statusDot.layoutParams = LinearLayout.LayoutParams(k.dp(8), k.dp(8))
        add(k.row(statusDot, statusText, spacing = 8).apply {
            background = k.round(k.panel, 999, k.line); setPadding(k.dp(14), k.dp(8), k.dp(14), k.dp(8))
            layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(18) }
        })

        add(title.apply { setPadding(0, k.dp(10), 0, k.dp(6)) })
        add(glance)
        add(start.apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(14) }
        })
        add(startNote)

        add(LinearLayout(h.act).apply {
            orientation = LinearLayout.HORIZONTAL
            // Flipping Overlays calls listTvs(), which sees allOffShown no longer matching and
            // rebuilds the outputs card with the warning text.
            addView(toggleCard(R.drawable.ic_show, T("Overlays"),
                cfg.bool("overlays_enabled", true)) { v -> cfg.put("overlays_enabled", v); listTvs() },
                LinearLayout.LayoutParams(0, -1, 1f))
            addView(toggleCard(R.drawable.ic_translator, T("Live translations"),
                cfg.bool("live_translations", true)) { v -> cfg.put("live_translations", v); refresh() },
                LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = k.dp(12) })
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(18) }
        })

        // خروجی‌ها (تلویزیون‌ها/ویوور)
        add(outputs.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
    }

    /**
     * Made visible in refresh() whenever live_translations is off.
     */
    private val paused = k.badge(T("Paused"))

    init {
        // ترجمه‌های زنده
        add(k.box(14,
            k.row(
                View(h.act).apply {
                    background = k.round(k.neon, 999)
                    layoutParams = LinearLayout.LayoutParams(k.dp(7), k.dp(7))
                },
                k.label(T("Live translations")), paused, k.grow(View(h.act)),
                k.link(T("clear")) { clearedAt = App.core.lines(1).lastOrNull()?.id ?: 0L; lines() },
                k.iconButton(R.drawable.ic_fullscreen, T("Live translations full screen")) { liveFullScreen() },
            ),
            k.gap(6), log,
        ).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
    }

    /** یادداشت باتری؛ اگر صرفه‌جویی روشن است، لمس یادداشت آن را خاموش می‌کند. */
    private fun batteryNote(): String {
        // A null PowerManager makes the check below null, and != false treats that the same as
        // "already ignoring optimizations". The method also sets or removes startNote's click
        // handler, so calling it changes the view as well as returning text.
        val pm = h.act.getSystemService(PowerManager::class.java)
        if (pm?.isIgnoringBatteryOptimizations(h.act.packageName) != false) {
            startNote.setOnClickListener(null); startNote.isClickable = false
            return "\n✓ صرفه\u200cجویی باتری برای وی\u200cآی ترنسلیتور خاموش است: با صفحه\u200cی خاموش هم کار می\u200cکند."
        }
        startNote.setOnClickListener {
            try {
                // First asks directly for this package to be exempted. If that intent cannot
                // start, it falls back to the general battery-optimization settings list; if that
                // also fails, the tap does nothing.
                h.act.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + h.act.packageName)))
            } catch (e: Exception) {
                try {
                    h.act.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (_: Exception) { }
            }
        }
        return "\n⚠ صرفه\u200cجویی باتری برای وی\u200cآی ترنسلیتور روشن است؛ با صفحه\u200cی خاموش ممکن است ترجمه بخوابد. اینجا را بزنید تا خاموش شود."
    }

    /** یادداشت شبکه: وای‌فای و VPN */
    private fun netNote(): String {
        // Without a ConnectivityManager no network note is added at all.
        val cm = h.act.getSystemService(ConnectivityManager::class.java) ?: return ""
        // An exception here is treated as "no active network", which yields the not-on-Wi-Fi
        // warning below.
        val caps = try { cm.getNetworkCapabilities(cm.activeNetwork) } catch (e: Exception) { null }
        val wifi = when {
            caps == null -> "\n⚠ گوشی به وای\u200cفای وصل نیست؛ گوشی و PS5 باید روی یک وای\u200cفای باشند (اگر PS5 به هات\u200cاسپات همین گوشی وصل است، اشکالی ندارد)."
            // Ethernet counts the same as Wi-Fi for the shared-network check.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "\n✓ گوشی به وای\u200cفای وصل است."
            else -> "\n⚠ گوشی به وای\u200cفای وصل نیست؛ گوشی و PS5 باید روی یک وای\u200cفای باشند (اگر PS5 به هات\u200cاسپات همین گوشی وصل است، اشکالی ندارد)."
        }
        val vpn = when {
            // The VPN check needs capabilities; with none it reports VPN off.
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ->
                "\n⚠ VPN روشن است؛ برای تصویر PS5 خاموشش کنید."
            else -> "\n✓ VPN خاموش است."
        }
        // Each part starts with a newline, so the result appends under the start note as two extra
        // lines.
        return wifi + vpn
    }

    private fun toggleCard(icon: Int, name: String, on: Boolean, changed: (Boolean) -> Unit): View {
        val state = k.text(if (on) T("Turned on") else T("Turned off"), k.base - 1.5f, k.muted)
        // The switch's callback is the single path for changes: it updates the "Turned on/off"
        // text and then runs the caller's changed().
        val sw = k.switch("", on, true) { v ->
            state.text = if (v) T("Turned on") else T("Turned off")
            changed(v)
        }.apply { contentDescription = name }
        return k.column(
            k.row(k.iconChip(icon, k.accentUi, 40, 20), k.grow(View(h.act)), sw, spacing = 8),
            k.text(name, k.base + 1, k.text, k.heavy).apply { setPadding(0, k.dp(10), 0, 0) },
            state,
        ).apply {
            background = k.round(k.panel, 22, k.line)
            setPadding(k.dp(14), k.dp(14), k.dp(14), k.dp(14))
            isClickable = true
            // Tapping anywhere on the card forwards to the switch, so the label and callback
            // update exactly as a direct toggle would.
            setOnClickListener { sw.performClick() }
        }
    }

    override fun refresh() {
        langs = App.core.languages()
        // ویوور یک بار بارگذاری می‌شود و از آن پس overlay روی گوشی را خودش نشان می‌دهد
        if (overlayUrl == null) h.io {
            App.core.localViewerUrl()?.let { url -> h.ui {
                overlayUrl = url
                tvPage.webViewClient = PlayPanelRetryingPage(url)
                tvPage.loadUrl(url); tvPage.visibility = View.VISIBLE
                // The viewer page now draws the overlays, so the preview must stop drawing its own
                // text to avoid doubles.
                preview.drawText = false
            } }
        }
        // Until the viewer is loaded, the preview draws text according to the device_overlays
        // setting.
        if (overlayUrl == null) preview.drawText = cfg.bool("device_overlays", true)
        // STARTING, CONNECTING and READING all count as running, and the same three states make
        // startOrStop() stop instead of start.
        val running = Live.state in listOf(Live.State.STARTING, Live.State.CONNECTING, Live.State.READING)
        if (running != wasRunning) {
            wasRunning = running
            video.visibility = if (running) View.VISIBLE else View.INVISIBLE
            // On stopping, the last frame is dropped so the stage shows the "no picture" message
            // rather than a stale image.
            if (!running) { preview.picture = null; stageMessage() }
        }
        fullState()

        start.text = if (running) T("Stop")
            else T("Start translating")
        start.background = if (running) k.round(k.panel2, 999, k.muted, 1.5) else k.sunset(999)
        start.setTextColor(if (running) k.text else Color.WHITE)
        start.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (running) k.tinted(R.drawable.ic_stop, k.err, 20) else k.tinted(R.drawable.ic_play, Color.WHITE, 20),
            null, null, null)

        // h.status() supplies both the status text and the colour for the dot.
        val (status, dot) = h.status()
        statusText.text = status; statusText.setTextColor(if (Live.state == Live.State.FAILED) k.err else k.text)
        statusDot.background = k.round(dot, 999)

        title.text = when (Live.state) {
            Live.State.READING -> T("Translating")
            Live.State.STARTING, Live.State.CONNECTING -> T("Starting…")
            else -> T("Ready to translate")
        }

        // Falls back to "Game profile" when there is no active profile or its name is empty.
        profileChip.text = cfg.activeProfile()?.optString("name")?.ifEmpty { null }
            ?: T("Game profile")
        // Prefs is read again for each console branch. The "ps5" branch appends the network and
        // battery notes, which also wires the battery tap action.
        startNote.text = when (Prefs(h.act).console) {
            "xbox" -> if (Prefs(h.act).xboxWebPlayer)
                T("Xbox: Microsoft's Remote Play player opens; keep the phone's screen on while playing.")
            else
                T("Keep VI Translator open while playing (with an Xbox the screen can be off).")
            "ps5" -> T("Keep VI Translator open while playing (with a PS5 the screen can be off).") + netNote() + batteryNote()
            "card" -> T("Keep the capture card plugged into the phone while playing (the screen can be off).")
            else -> T("Choose your console in Source first.")
        }

        // Missing language or missing rtl flag both count as right-to-left: != false is true for
        // null. With the default target "ar" absent from the list, rtl is true.
        val rtl = langs.firstOrNull { it.code == cfg.str("target_lang", "ar") }?.rtl != false
        preview.rtl = rtl
        stageMessage()
        glance()
        listTvs()
        paused.visibility = if (cfg.bool("live_translations", true)) View.GONE
            else View.VISIBLE
        lines()
    }

    /** چرا عکسی نیست: پیش‌نمایش خاموش است، یا هنوز تصویری از کنسول نرسیده. */
    private fun stageMessage() {
        // Three outcomes: preview off shows an "off" notice with a button; no bitmap and no video
        // drawing shows "No picture yet" with a state-dependent caption; otherwise the message is
        // hidden.
        stageMsg.removeAllViews()
        val showPreview = Prefs(h.act).preview
        stageMsg.visibility = View.VISIBLE
        if (!showPreview) {
            stageMsg.addView(k.icon(R.drawable.ic_eye_off, k.muted, 28))
            stageMsg.addView(k.text(T("Preview is off"), k.base + 1, Color.WHITE, k.bold).apply {
                gravity = Gravity.CENTER; setPadding(0, k.dp(6), 0, 0)
            })
            stageMsg.addView(k.text(T("Translations keep working. Turn it on to see the game here."),
                k.base - 1.5f, k.muted).apply { gravity = Gravity.CENTER })
            stageMsg.addView(k.button(T("Turn on preview")) {
                Prefs(h.act).preview = true
                // The preference change only takes effect through the full re-render the host
                // performs.
                h.rerender()
            }.apply { layoutParams = LinearLayout.LayoutParams(-2, -2).apply { topMargin = k.dp(8) } })
            stageMsg.setBackgroundColor(k.stage)
            return
        }
        // Both conditions matter: video can be drawing before any bitmap arrives, and then the
        // message must not cover it.
        if (preview.picture == null && !VideoOut.drawing) {
            stageMsg.addView(k.text(
                T("No picture yet"), k.base + 1, Color.WHITE, k.bold
            ).apply { gravity = Gravity.CENTER })
            val detail = Live.detail
            // Branches are checked in order. FAILED with a detail shows "Stopped: detail" in red;
            // FAILED without a detail falls through to the same "Press Start" hint as IDLE or
            // ENDED; CONNECTING shows the detail when there is one.
            val caption = when {
                Live.state == Live.State.FAILED && !detail.isNullOrBlank() ->
                    T("Stopped: {reason}", "reason" to detail)
                Live.state == Live.State.IDLE || Live.state == Live.State.ENDED || Live.state == Live.State.FAILED ->
                    T("Press Start translating: the picture shows here once the console is connected.")
                Live.state == Live.State.CONNECTING && !detail.isNullOrBlank() -> detail
                else -> T("Waiting for the console's picture…")
            }
            stageMsg.addView(k.text(caption, k.base - 1.5f,
                if (Live.state == Live.State.FAILED && !detail.isNullOrBlank()) 0xFFFF8A80.toInt()
                else k.muted
            ).apply { gravity = Gravity.CENTER; setPadding(k.dp(20), k.dp(4), k.dp(20), 0) })
            // A transparent background lets the stage's own background show, unlike the
            // preview-off case, which paints the stage colour.
            stageMsg.background = null
            return
        }
        stageMsg.visibility = View.GONE
    }

    fun picture(b: Bitmap) {
        // While full screen is open, only its preview receives frames; the inline preview keeps
        // its old frame until the dialog's dismiss copies the latest one back.
        full?.let { it.picture = b; return }
        val firstOne = preview.picture == null
        preview.picture = b
        // Only the first bitmap after an empty preview hides the message, and if the phone is
        // already landscape it opens full screen, because turned() refuses to open without a
        // picture.
        if (firstOne) {
            stageMessage()
            if (h.act.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE) turned(true)
        }
    }

    // وضعیت و شمار خوانده‌ها در تمام‌صفحه
    private fun fullState() {
        // Does nothing unless the full-screen dialog is open. The read count and timing appear
        // only while READING and the reader exists.
        fullStatus?.let { tv ->
            val (s, dot) = h.status()
            tv.text = if (Live.state == Live.State.READING) T("Translating") else s
            fullDot?.background = k.round(dot, 999)
            val r = App.reader
            fullStats?.text = if (r != null && Live.state == Live.State.READING)
                T("{n} read · {ms} ms", "n" to r.read, "ms" to r.lastMs) else ""
        }
    }

    override fun tick() {
        fullState()
        // هر سه تیک، فهرست تلویزیون‌ها تازه می‌شود
        if (++ticks % 3 == 0) listTvs()
        val r = App.reader
        stats.text = if (r != null && Live.state == Live.State.READING) {
            val levels = r.levels
            // The levels summary is appended only when non-empty, for example "120 read · 45 ms ·
            // <levels>".
            T("{n} read · {ms} ms", "n" to r.read, "ms" to r.lastMs) + (if (levels.isEmpty()) "" else " · $levels")
        } else ""
        stats.visibility = if (stats.text.isNotEmpty() && cfg.bool("fps_badge", false)) View.VISIBLE else View.GONE
        val reading = r != null && Live.state == Live.State.READING
        val streamStats = App.streamStats
        // reading already implies r is non-null, so r is used as it is.
        val stream = if (streamStats != null && reading) streamStats.line(SystemClock.elapsedRealtime(), r.shown) else ""
        val xbox = Live.xboxCheck?.takeIf { reading }?.let { T("Xbox in front: {app}", "app" to it) }
        val card = Live.cardMode?.takeIf { reading }
        // Only non-empty pieces are joined, so with just a stream line there is no leading or
        // trailing separator.
        streamLine.text = listOf(stream, xbox ?: "", card ?: "").filter { it.isNotEmpty() }.joinToString(" · ")
        streamLine.visibility = if (streamLine.text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun glance() {
        // Builds three tappable rows, each leading to its settings page: picture source, language
        // with engine, and enabled read areas.
        glance.removeAllViews()
        val con = Prefs(h.act).console
        val ps5 = Ps5.saved(h.act)
        val source = when (con) {
            "ps5" -> ps5?.let { "PlayStation 5 · " + it.nickname.ifEmpty { it.host } }
                ?: T("PlayStation 5 (not linked yet)")
            "xbox" -> "Xbox"
            "card" -> T("Capture card")
            else -> T("Not chosen yet")
        }
        // The console-unavailable note takes priority over the "Reading the game" note.
        val extra = if (con == "ps5" && !Chiaki.available)
            T("PS Remote Play isn't in this build of the app.")
        else if (Live.state == Live.State.READING) T("Reading the game") else ""
        glance.addView(glanceLine(R.drawable.ic_source, T("Picture source"),
            source + if (extra.isNotEmpty()) " · $extra" else "") { h.go("source") })

        val lang = langs.firstOrNull { it.code == cfg.str("target_lang", "ar") }
        // The "local" engine gets a fixed label; any other engine is named through Schema.
        val engine = if (cfg.str("engine", "local") == "local") "حافظه\u200cی سایت + هوش مصنوعی وی\u200cآی ترنسلیتور"
            else Schema.engineName(cfg.str("engine", "local"))
        glance.addView(glanceLine(R.drawable.ic_translator, T("Language"),
            "${lang?.name ?: cfg.str("target_lang")} · $engine") { h.go("translator") })

        val all = cfg.areas()
        // An area counts when enabled (default true) and not unlisted; with none, the row shows
        // "—".
        val on = (0 until all.length()).map { all.getJSONObject(it) }
            .filter { it.optBoolean("enabled", true) && !it.optBoolean("unlisted") }
        glance.addView(glanceLine(R.drawable.ic_areas, T("Read areas"),
            on.joinToString(", ") { it.optString("name") }.ifEmpty { "—" }) { h.go("areas") })
    }

    private fun glanceLine(icon: Int, name: String, value: String, onClick: () -> Unit): View =
        k.row(
            k.icon(icon, k.orange, 20),
            k.grow(k.text(value, k.base, k.text).apply {
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            }),
            k.chevron(), spacing = 12,
        ).apply {
            // The row shows only an icon and the value, so the name goes into the accessibility
            // description alongside it.
            contentDescription = "$name: $value"; minimumHeight = k.dp(44)
            setPadding(0, k.dp(4), 0, k.dp(4))
            isClickable = true; setOnClickListener { onClick() }
        }

    // === خروجی‌ها: تلویزیون‌ها + overlay روی گوشی ===
    private fun listTvs() {
        h.io {
            // A failed fetch counts as no paired TVs.
            val fresh = try { App.core.pairedTvs() }
                catch (e: Exception) { emptyList() }
            h.ui {
                // Rebuilds only when the list changed, the card is empty (first run), or the
                // Overlays setting no longer matches what the card shows. This keeps the 3-tick
                // polling from resetting the switches each time.
                if (fresh != tvs || outputs.childCount == 0 || allOffShown != !cfg.bool("overlays_enabled", true)) {
                    tvs = fresh; outputsCard()
                }
            }
        }
    }

    private fun outputsCard() {
        outputs.removeAllViews()
        val icon = k.icon(R.drawable.ic_show, k.accentUi, 20).apply {
            background = k.round(k.accentSoft, 10); setPadding(k.dp(8), k.dp(8), k.dp(8), k.dp(8))
            layoutParams = LinearLayout.LayoutParams(k.dp(38), k.dp(38)); scaleType = ImageView.ScaleType.CENTER
        }
        val list = k.column(k.label(T("Show on")))
        // This phone's overlay switch writes device_overlays; refresh() reads it while no viewer
        // page is loaded.
        list.addView(k.switch(T("Overlays on this phone"), cfg.bool("device_overlays", true), true) { v ->
            cfg.put("device_overlays", v, true) })
        // The trailing dot appears only when online is true; null or false shows none.
        tvs.forEach { tv ->
            list.addView(k.switch(
                "📺 " + tv.name + (if (tv.online == true) "  ●" else ""), tv.on, true) { v ->
                tvs = tvs.map { if (it.id == tv.id) it.copy(on = v) else it }
                h.io { App.core.setTvOn(tv.id, v) }
            })
        }
        val overlaysOn = cfg.bool("overlays_enabled", true)
        // Recorded so listTvs() can tell when the Overlays toggle has changed since this build.
        allOffShown = !overlaysOn
        list.addView(k.muted(if (!overlaysOn)
            T("Overlays are off for everything: turn on Overlays at the top.")
        else T("Turn each one on or off at any time, even while translating."), true).apply {
            if (!overlaysOn) setTextColor(k.warn)
        })
        val card = k.row(
            icon,
            k.grow(list),
            k.link(T("Change")) { h.go("show") },
            spacing = 12,
        ).apply { background = k.round(k.panel, 22, k.line); setPadding(k.dp(12), k.dp(12), k.dp(8), k.dp(12))
            gravity = Gravity.TOP }
        outputs.addView(card)
    }

    // === لاگ: زنده، با ترجمهٔ بولد ===
    override fun lines() {
        // Takes up to 40 lines, drops cleared ones and reverses their order; at most 30 are drawn
        // below.
        val all = App.core.lines(40).filter { it.id > clearedAt }.asReversed()
        val rtl = langs.firstOrNull { it.code == cfg.str("target_lang", "ar") }?.rtl != false
        // Also pushes the current on-screen items to both previews and refreshes the live full
        // view, so this runs even when the log ends up empty.
        preview.shown = App.core.onScreen()
        full?.let { it.shown = preview.shown }
        liveFull?.update()

        log.removeAllViews()
        if (all.isEmpty()) {
            log.addView(k.muted(T("Translations appear here as the game shows text."), true)
                .apply { gravity = Gravity.CENTER; setPadding(0, k.dp(14), 0, k.dp(14)) })
            return
        }
        all.take(30).forEach { log.addView(lineView(it, rtl)) }
    }

    private fun lineView(l: Line, rtl: Boolean): LinearLayout =
        k.column(
            k.text(l.original, k.base - 1, k.muted).apply { textDirection = View.TEXT_DIRECTION_LTR },
            k.text(l.translated.ifEmpty { "…" }, k.base + 2.5f, k.text,
                if (rtl) k.font("Tajawal-Bold.ttf") else k.bold).apply {
                textDirection = if (rtl) View.TEXT_DIRECTION_RTL else View.TEXT_DIRECTION_LTR
            },
        ).apply {
            setPadding(0, k.dp(8), 0, k.dp(8)); background = k.round(0, 0)
        }

    override fun close() {
        fullDialog?.dismiss()
        // Only the inline page is destroyed here; the dialog's page is destroyed by the dialog's
        // dismiss listener.
        tvPage.destroy()
    }

    /** ترجمهٔ یک‌بارهٔ کل تصویر */
    private fun snapshot() {
        // On failure the error text is shown in a long toast, or an empty reason when err is null.
        Snaps.take(h) { card, err ->
            if (card != null) Snaps.got(h, card)
            else Toast.makeText(h.act, T("Could not translate the picture: {e}", "e" to err.orEmpty()),
                Toast.LENGTH_LONG).show()
        }
    }

    /** ترجمه‌های زنده، تمام‌صفحه */
    private fun liveFullScreen() {
        // Direction is fixed when the view opens; a later language change does not affect an
        // already open view.
        val rtl = langs.firstOrNull { it.code == cfg.str("target_lang", "ar") }?.rtl != false
        val v = LiveFull(h.act, k, rtl) {
            // The supplier reads clearedAt each time it is called, so a "clear" made while the
            // view is open still applies.
            App.core.lines(30).filter { it.id > clearedAt }
        }
        v.onClose = { liveFull = null }
        liveFull = v
        v.show()
    }

    private fun startOrStop() {
        // در حال کار: همین دکمه متوقف می‌کند
        if (Live.state in listOf(Live.State.STARTING, Live.State.CONNECTING, Live.State.READING)) {
            TranslateService.stop(h.act); return
        }
        // پیش از شروع: حساب سایت و حافظه‌ی زیرنویس این بازی
        if (cfg.str("engine", "local") == "local") GamaloopUi.askIfMissing(h)
        val game = cfg.activeProfile()?.optString("game") ?: cfg.str("game")
        val lang = cfg.str("target_lang", "ar")
        h.io {
            try { App.core.prepare(game, lang) }
            catch (e: CoreException) { h.ui { Toast.makeText(h.act, e.message, Toast.LENGTH_LONG).show() } }
        }

        when (Prefs(h.act).console) {
            "xbox" -> {
                if (Prefs(h.act).xboxWebPlayer) {
                    // With the web player the activity opens instead and no translation service
                    // starts from here.
                    XboxActivity.open(h.act)
                    return
                }
                TranslateService.start(h.act, TranslateService.Source.XBOX)
            }
            "card" -> {
                // دوربین لازم است؛ میکروفون فقط با صدای کارت و فقط یک بار پرسیده می‌شود
                val p = Prefs(h.act)
                // Camera is required. The microphone is requested only when card sound is on, it
                // has not been asked before and it is not already granted.
                val missing = listOfNotNull(
                    if (h.act.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                        Manifest.permission.CAMERA else null,
                    if (p.cardSound && !p.cardSoundAsked && h.act.checkSelfPermission(
                            Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED)
                        Manifest.permission.RECORD_AUDIO else null)
                if (missing.isEmpty()) {
                    TranslateService.start(h.act, TranslateService.Source.CARD)
                } else {
                    // Marked as asked before the request, so a denial is never asked about again.
                    if (Manifest.permission.RECORD_AUDIO in missing) p.cardSoundAsked = true
                    // When permissions are missing, only the request is made and the service does
                    // not start on this press.
                    h.act.requestPermissions(missing.toTypedArray(), 3)
                }
            }
            "ps5" -> TranslateService.start(h.act, TranslateService.Source.PS5)
            // کنسول هنوز انتخاب نشده
            else -> h.go("source")
        }
    }

    /** چرخش به افقی تمام‌صفحه را باز می‌کند؛ برگشت، فقط همانی را می‌بندد که با چرخش باز شده بود. */
    fun turned(landscape: Boolean) {
        if (landscape) {
            // Opens only when no dialog exists, a picture is present and preview is on; an empty
            // stage is never sent full screen.
            if (fullDialog == null && preview.picture != null && Prefs(h.act).preview) fullScreen(byTurning = true)
        }
        else if (fullByTurning) fullDialog?.dismiss()
    }

    /** اندازهٔ قلم‌های ویوور همان است که خود صفحه می‌خواهد */
    private fun overlaySizes(s: WebSettings) {
        // 100 ignores the system font scale, and a minimum of 1 lets the page's smallest sizes
        // through unchanged.
        s.textZoom = 100
        s.minimumFontSize = 1
        s.minimumLogicalFontSize = 1
    }

    private fun showVideo(v: SurfaceView, mine: () -> Boolean) {
        v.holder.addCallback(object : SurfaceHolder.Callback {
            // A surface claims VideoOut only when mine() approves, so the inline and dialog
            // surfaces never both take it.
            override fun surfaceCreated(holder: SurfaceHolder) { if (mine()) VideoOut.set(holder.surface) }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) { }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Releases only if video is drawing and this surface still owns output.
                if (mine() && VideoOut.drawing) VideoOut.set(null)
            }
        })
    }

    /** page را دقیقاً روی picture می‌نشاند؛ تا اندازه و جا عوض نشده، کاری نمی‌کند. */
    private fun pinOver(page: View, picture: View) {
        // Copies picture's bounds into page's FrameLayout params. For example, a preview laid out
        // at left 0, top 40, size 1080×608 gives page width 1080, height 608 and margins 0 and 40.
        // Gravity is absolute LEFT so right-to-left layouts do not mirror the margin.
        picture.addOnLayoutChangeListener { _, l, t, r, b, _, _, _, _ ->
            val lp = page.layoutParams as FrameLayout.LayoutParams
            // Returning when nothing changed stops the loop that setting layoutParams would
            // otherwise cause, since it triggers another layout pass.
            if (lp.width == r - l && lp.height == b - t && lp.leftMargin == picture.left
                && lp.topMargin == picture.top && lp.gravity == (Gravity.TOP or Gravity.LEFT)) return@addOnLayoutChangeListener
            lp.gravity = Gravity.TOP or Gravity.LEFT; lp.width = r - l; lp.height = b - t
            lp.leftMargin = picture.left; lp.topMargin = picture.top
            // Posted because requesting a new layout during the current layout pass would not take
            // effect reliably.
            page.post { page.layoutParams = lp }
        }
    }

    /** صفحهٔ ویوور اگر بالا نیامد، دوباره بارگذاری می‌شود */
    private fun retryingPage(url: String) = object : WebViewClient() {
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame failures retry, every 2000 ms with no limit; failed sub-resources
            // are ignored.
            if (request.isForMainFrame) view.postDelayed({ view.loadUrl(url) }, 2000)
        }
    }

    /** پیش‌نمایش تمام‌صفحه: تصویر + ترجمه؛ لمس، کنترل‌ها را نشان می‌دهد یا پنهان می‌کند */
    private fun fullScreen(byTurning: Boolean = false) {
        // At most one dialog at a time; a second call while open does nothing.
        if (fullDialog != null) return
        val d = Dialog(h.act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Uses the cached viewer URL, or asks the core for it right here when refresh() has not
        // stored one yet.
        val url = overlayUrl ?: App.core.localViewerUrl()
        val pv = PreviewView(k, cfg).apply {
            // The full preview starts from the inline preview's current frame, items and
            // direction.
            picture = preview.picture
            shown = preview.shown
            rtl = preview.rtl
            // Text is drawn by the preview only when there is no viewer page.
            drawText = url == null // با ویوور، overlay را خود صفحه نشان می‌دهد
            overVideo = true
        }
        // This surface's predicate is always true, so when it is created it takes VideoOut from
        // the inline surface.
        val liveSurface = SurfaceView(h.act).also { it.holder.addCallback(PlayPanelShowVideo { true }) }
        val web = url?.let {
            WebView(h.act).apply {
                setBackgroundColor(0)
                settings.javaScriptEnabled = true
                overlaySizes(this.settings)
                isClickable = false; isFocusable = false
                webViewClient = PlayPanelRetryingPage(it)
                loadUrl(it)
            }
        }
        val statusDot = View(h.act).apply { layoutParams = LinearLayout.LayoutParams(k.dp(8), k.dp(8)) }
        val statusText = k.text("", k.base - 1, Color.WHITE, k.bold).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END; maxWidth = k.dp(260)
        }
        val stats = k.text("", k.base - 1, Color.WHITE, k.bold).apply {
            setShadowLayer(4f, 0f, 1f, Color.BLACK); textDirection = View.TEXT_DIRECTION_LTR
        }
        // دکمهٔ گرد روی تصویر
        fun round(icon: Int, desc: String, onClick: () -> Unit): ImageView =
            k.iconButton(icon, desc, onClick).apply {
                // Re-tints the icon white at 22 and puts it on a translucent round backdrop for
                // contrast over video.
                setImageDrawable(k.tinted(icon, Color.WHITE, 22))
                background = k.round(0x66000000, 999, 0x33FFFFFF)
                layoutParams = LinearLayout.LayoutParams(k.dp(52), k.dp(52))
            }
        val buttons = k.row(
            round(R.drawable.ic_camera, T("Translate the whole picture")) { snapshot() },
            round(R.drawable.ic_close, T("Close")) { d.dismiss() },
            spacing = 10,
        )
        val hud = k.row(
            stats,
            k.row(statusDot, statusText, spacing = 8).apply {
                background = k.round(0x88000000.toInt(), 999, 0x33FFFFFF)
                setPadding(k.dp(14), k.dp(10), k.dp(16), k.dp(10))
            },
            spacing = 14,
        )
        val controls = FrameLayout(h.act).apply {
            layoutDirection = if (T.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
            addView(hud, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
            addView(buttons, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
            setPadding(k.dp(20), k.dp(16), k.dp(20), k.dp(16))
            // کنترل‌ها از بریدگی صفحه و نوارهای سیستم کنار می‌روند
            setOnApplyWindowInsetsListener { v, insets ->
                val bars = if (Build.VERSION.SDK_INT >= 30) {
                    val i = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                        .let { Insets.max(it, insets.getInsets(WindowInsets.Type.systemBars())) }
                    intArrayOf(i.left, i.top, i.right)
                } else intArrayOf(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight)
                v.setPadding(k.dp(20) + bars[0], k.dp(16) + bars[1], k.dp(20) + bars[2], k.dp(16))
                insets
            }
        }
        // کنترل‌ها آرام محو می‌شوند
        val hideControls = Runnable {
            // Fades over 250 ms, then sets GONE, which showControls() reverses.
            controls.animate().alpha(0f).setDuration(250).withEndAction { controls.visibility = View.GONE }
        }
        val root = object : PlayPanelFullScreenRoot(controls, buttons, hud, h.act) {
            // ردیف وضعیت زیر دکمه‌ها نمی‌رود
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                // Space left for the HUD beside the buttons. For example, controls 1000 px wide
                // with 60 px padding each side and 250 px of buttons leave 630 px, so a 700 px HUD
                // is re-measured to at most 630 and its status text ellipsizes.
                val room = controls.measuredWidth - controls.paddingLeft - controls.paddingRight - buttons.measuredWidth
                if (room > 0 && hud.measuredWidth > room) hud.measure(
                    View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(hud.measuredHeight, View.MeasureSpec.EXACTLY))
            }
        }.apply {
            setBackgroundColor(Color.BLACK)
            addView(liveSurface, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START))
            addView(pv, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
            web?.let { addView(it, FrameLayout.LayoutParams(0, 0, Gravity.TOP or Gravity.START)) }
            addView(controls, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
            // Tapping anywhere toggles the controls; a tap while they are shown hides them at
            // once.
            setOnClickListener {
                if (controls.visibility == View.VISIBLE) hideControls.run()
                else showControls(controls, hideControls)
            }
        }
        // Stored so fullState() and tick() can update the dialog's HUD; fullState() is called at
        // once so it does not start empty.
        fullControls = controls; fullStatus = statusText; fullDot = statusDot
        fullStats = stats
        fullState()
        showControls(controls, hideControls)
        // The surface and page are pinned to the full preview, which is centred and sized by its
        // own measurement.
        pinOver(liveSurface, pv)
        web?.let { pinOver(it, pv) }
        d.setContentView(root)
        // The orientation is forced to landscape only for a button open, and only that case
        // restores it on dismiss; a rotation open leaves orientation alone.
        val prevOrientation = h.act.requestedOrientation
        if (!byTurning) h.act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        d.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        d.window?.setLayout(-1, -1)
        d.window?.let { win ->
            if (Build.VERSION.SDK_INT >= 28) win.attributes = win.attributes.apply {
                // Lets content extend into the cutout area on the short edges; the insets listener
                // above keeps the controls out of it.
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
            if (Build.VERSION.SDK_INT >= 30) {
                win.setDecorFitsSystemWindows(false)
                win.insetsController?.run {
                    hide(WindowInsets.Type.systemBars())
                    systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                win.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
        // عرض پیش‌نمایش به اندازهٔ ضلع بلند صفحه، بین ۹۶۰ و ۱۹۲۰
        val dm = h.act.resources.displayMetrics
        // The longest screen side, clamped to 960..1920: a 2400×1080 screen gives 1920, an 800×480
        // one gives 960.
        val long = maxOf(dm.widthPixels, dm.heightPixels).coerceIn(960, 1920)
        Reader.previewWidth = long
        full = pv; fullDialog = d; fullByTurning = byTurning
        d.setOnDismissListener {
            // Every full-screen reference is cleared, which returns picture(), fullState() and
            // turned() to inline behaviour.
            full = null; fullControls = null; fullStatus = null; fullDot = null; fullStats = null; fullDialog = null
            fullByTurning = false
            // Goes back to 960, the lower end of the range set above.
            Reader.previewWidth = 960
            web?.destroy()
            // ویدئو به پیش‌نمایش اصلی برمی‌گردد
            video.holder.surface?.takeIf { it.isValid }?.let { VideoOut.set(it) }
            if (!byTurning) h.act.requestedOrientation = prevOrientation
            // The full view's last frame replaces the inline one, so the stage is not left with an
            // older picture.
            pv.picture?.let { preview.picture = it }
        }
        d.show()
    }

    private fun showControls(c: View, hide: Runnable) {
        c.animate().cancel(); c.visibility = View.VISIBLE; c.alpha = 1f
        // Removing the pending hide first means each show restarts the 4000 ms timer instead of
        // stacking hides.
        c.removeCallbacks(hide); c.postDelayed(hide, 4000)
    }
}
