/*
 * Exercises the app's core wrapper with a recognizer that returns whatever the seen field holds,
 * so a test sets seen before it feeds frames. The tests check that frames become lines and
 * listener calls, and that service and config changes follow their rules. They also check that the
 * TV server answers on loopback and that pairing and switching unknown TVs fail. The last tests
 * cover signing in to the subtitle account, how it behaves without credit, and the prompt text
 * built from context.
 */
package app.fendavel.phone

import org.robolectric.RuntimeEnvironment
import app.fendavel.phone.core.CoreException
import app.fendavel.phone.core.CoreListener
import app.fendavel.phone.core.PairResult
import app.fendavel.phone.core.RustCore
import app.fendavel.phone.core.Seen
import app.fendavel.phone.core.Service
import app.fendavel.phone.gamaloop.Gamaloop
import app.fendavel.phone.gamaloop.Prompt
import app.fendavel.site.SubtitleServer
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The translation core as the app wraps it, and the subtitle account it translates through. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private var seen = listOf<Seen>()
    /**
     * The recognizer lambda ignores the frame it is given, so the frame's bytes and size only
     * matter to the core's own bookkeeping.
     */
    private val core = RustCore(RuntimeEnvironment.getApplication(), { _, _, _ -> seen })

    @Test fun framesBecomeLines() {
        var changes = 0
        core.setListener(object : CoreListener {
            override fun linesChanged() { changes++ }
            override fun status(message: String) {}
        })
        seen = listOf(Seen("Follow me", 40, 85, 20, 5))
        // The first frame changes one area and returns 1. The same text again returns 0. An empty
        // frame clears the area and returns 1 but adds no line, so lines still hold only the first
        // text.
        assertEquals(1L, core.processFrame(ByteArray(100 * 100 * 4), 100, 100))
        assertEquals(0L, core.processFrame(ByteArray(100 * 100 * 4), 100, 100))
        seen = emptyList()
        assertEquals(1L, core.processFrame(ByteArray(4 * 4 * 4), 4, 4))
        assertEquals(listOf("Follow me"), core.lines(10).map { it.original })
        assertEquals("subtitles", core.lines(10).single().area)
        // linesChanged is expected once for each frame that changed something, which is two of the
        // three frames.
        assertEquals(2, changes)
    }

    @Test fun serviceAndConfig() {
        // The key is expected back trimmed. A service without a key, MEMORY here, keeps an empty
        // key whatever is passed.
        core.setService(Service.DEEPL, "  key1 ")
        assertEquals(Service.DEEPL to "key1", core.service())
        core.setService(Service.MEMORY, "ignored")
        assertEquals(Service.MEMORY to "", core.service())
        // A config patch naming an unknown engine leaves the chosen service as it was.
        core.updateConfig("""{"engine":"nothing"}""")
        assertEquals(Service.MEMORY, core.service().first)
        // Malformed JSON must come out as a CoreException rather than as the JSON parser's own
        // exception.
        assertTrue(runCatching { core.updateConfig("{") }.exceptionOrNull() is CoreException)
    }

    @Test fun tvServerAndPairing() {
        // The main page's core may hold the port already: the server is the app's one.
        val tv = if (App.isCoreReady()) App.core else core.also { App.core = it }
        // Stopping in finally frees the port even when the page check fails.
        val port = tv.startServer()
        try {
            val page = URL("http://127.0.0.1:$port/").readText()
            assertTrue(page.contains("<html>"))
        } finally { tv.stopServer() }
        // Pairing with a TV that answers at no address is expected to report UNREACHABLE, and
        // switching an id that was never paired reports false.
        assertEquals(PairResult.UNREACHABLE, core.pairTv(" 127.0.0.1 ", "1234"))
        assertFalse(core.setTvOn("none", true))
    }

    @Test fun accountSignsInAndTranslatesOnlyWithCredit() {
        val mobile = "09120000000"
        assertNotNull(Gamaloop.siteStart(mobile, "").purpose)
        assertEquals("wrong code", Gamaloop.siteVerify(mobile, "0", "login").error)
        // The code that the test server recorded as sent to this number completes the login.
        assertEquals("done", Gamaloop.siteVerify(mobile, SubtitleServer.sent.getValue(mobile), "login").next)
        assertTrue(Gamaloop.loggedIn())
        val st = Gamaloop.ping()
        // A fresh account is signed in but has no credit, so ping reports noCredit and not ok. A
        // translation attempt then gives null and records the reason in stopped.
        assertTrue(st.noCredit && !st.ok)
        assertEquals(null, Gamaloop.translator.translate("Go", emptyList()))
        assertEquals("no credit", Gamaloop.stopped)
        Gamaloop.logout()
        assertFalse(Gamaloop.loggedIn())
        assertTrue(Gamaloop.ping().loggedOut)
    }

    @Test fun promptCarriesContext() {
        // With no context the prompt is only the kind line and the tagged text. Each context pair
        // adds an EN line, an FA line and a blank line before the text.
        assertEquals("kind=subtitle\n<text>Go</text>", Prompt.user("Go", emptyList()))
        val lines = Prompt.user("Go", listOf("Hi" to "سلام")).lines()
        assertEquals(listOf("EN: Hi", "FA: سلام", ""), lines.subList(1, 4))
        assertEquals("<text>Go</text>", lines.last())
    }
}
