package app.fendavel.phone.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ScrollView
import app.fendavel.ocr.Tesseract
import app.fendavel.phone.App
import app.fendavel.phone.core.CoreListener
import app.fendavel.phone.core.RustCore
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import java.util.concurrent.Executors

/** The main activity: shows one page at a time, starting with play. */
class Host : Activity() {
    val act: Activity get() = this
    lateinit var k: Kit
    lateinit var cfg: Cfg
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newCachedThreadPool()
    private lateinit var scroll: ScrollView
    private var panel: Panel? = null
    private var page = "play"
    private var coreStatus = ""
    private val watcher = object : Live.Watcher { override fun changed() = ui { panel?.refresh() } }
    private val ticker = object : Runnable { override fun run() { panel?.tick(); main.postDelayed(this, 1000) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!App.isCoreReady()) App.core = RustCore(this, Tesseract)
        App.core.setListener(object : CoreListener {
            override fun linesChanged() = ui { panel?.lines() }
            override fun status(message: String) = ui { coreStatus = message; panel?.refresh() }
        })
        io { App.core.startServer() }
        k = Kit(this)
        scroll = ScrollView(this).apply { setBackgroundColor(k.bg); isFillViewport = true }
        setContentView(scroll)
        TranslateService.picture = { b -> ui { (panel as? PlayPanel)?.picture(b); (panel as? AreasPanel)?.picture(b) } }
        Live.watch(watcher)
        go("play")
        GamaloopUi.takeCode(this, intent)
        main.postDelayed(ticker, 1000)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        GamaloopUi.takeCode(this, intent)
    }

    /** Opens the page [name]: play, profile, areas, source, translator or show. */
    fun go(name: String) {
        panel?.close()
        page = name
        cfg = Cfg(App.core)
        val p = when (name) {
            "profile" -> ProfilePanel(this)
            "areas" -> AreasPanel(this)
            "source" -> SourcePanel(this)
            "translator" -> TranslatorPanel(this)
            "show" -> ShowPanel(this)
            else -> PlayPanel(this)
        }
        panel = p
        p.view.setPadding(k.dp(18), k.dp(12), k.dp(18), k.dp(24))
        scroll.removeAllViews()
        scroll.addView(p.view)
        p.refresh()
    }

    /** Builds the current page again from the config. */
    fun rerender() = go(page)

    /** What live translation is doing, and the colour of its dot. */
    fun status(): Pair<String, Int> = when (Live.state) {
        Live.State.IDLE -> T("Not translating") to k.muted
        Live.State.STARTING -> T("Starting…") to k.warn
        Live.State.CONNECTING -> (Live.detail ?: T("Connecting…")) to k.warn
        Live.State.READING -> coreStatus.ifEmpty { T("Reading the game") } to k.ok
        Live.State.ENDED -> T("Stopped") to k.muted
        Live.State.FAILED -> T("Stopped: {reason}", "reason" to (Live.detail ?: "")) to k.err
    }

    /** Runs [f] off the main thread. */
    fun io(f: () -> Unit) { pool.execute(f) }

    /** Runs [f] on the main thread. */
    fun ui(f: () -> Unit) { main.post(f) }

    override fun onConfigurationChanged(c: Configuration) {
        super.onConfigurationChanged(c)
        (panel as? PlayPanel)?.turned(c.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        if (page == "play") super.onBackPressed() else go("play")
    }

    override fun onDestroy() {
        main.removeCallbacks(ticker)
        Live.unwatch(watcher)
        panel?.close()
        super.onDestroy()
    }
}
