/*
 * Drives the main activity under Robolectric by walking its view tree. views flattens the tree,
 * texts collects visible non-blank text, click and pick act on views found by their text, and
 * answer fills a dialog and returns the toast that follows. until waits for background work by
 * idling the main looper between polls. Consoles, TVs and the capture card come from system
 * properties and shadowed camera services. translating swaps the device translator for a fixed map
 * and restores the account's translator afterwards.
 */
package app.fendavel.phone

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.app.AlertDialog
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.fendavel.core.DeviceTranslator
import app.fendavel.core.setDeviceTranslator
import app.fendavel.phone.core.Service
import app.fendavel.phone.gamaloop.Gamaloop
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.Psn
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.xbox.XboxActivity
import app.fendavel.phone.ui.Host
import app.fendavel.phone.ui.PreviewView
import app.fendavel.phone.ui.SwitchRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowLooper

/** Starts the app's main activity, prints what the main page shows, and opens each page. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(intent: Intent? = null): Host {
        val c = if (intent == null) Robolectric.buildActivity(Host::class.java) else Robolectric.buildActivity(Host::class.java, intent)
        // Idling after setup lets posted first-render work finish before the test reads the
        // screen.
        return c.setup().get().also { ShadowLooper.idleMainLooper() }
    }

    @Test fun mainPageShows() {
        val shown = texts(start().window.decorView)
        println(shown.joinToString("\n"))
        assertTrue("Start translating" in shown)
        assertTrue("Choose your console in Source first." in shown)
    }

    @Test fun eachPageOpens() {
        val h = start()
        // Each page id is checked against the heading it shows, and the page id serves as the
        // failure message.
        for ((page, heading) in listOf("profile" to "Game profile", "areas" to "Read areas", "source" to "Picture source",
            "translator" to "Translator", "show" to "Show on")) {
            h.go(page); ShadowLooper.idleMainLooper()
            assertTrue(page, heading in texts(h.window.decorView))
        }
        // The translator page keeps each service's key while another service is chosen.
        h.go("translator"); pick(h, "DeepL")
        // Setting a key for one service, switching away and switching back must leave that key in
        // place.
        App.core.setService(Service.DEEPL, "k1"); pick(h, "OpenAI"); pick(h, "DeepL")
        assertEquals(Service.DEEPL to "k1", App.core.service())
    }

    @Test fun sourcePageFollowsTheChosenConsole() {
        val h = start()
        // The source page reads the console from Prefs each time it opens, so changing Prefs
        // before go changes what the page shows.
        Prefs(h).console = "xbox"
        h.go("source")
        assertTrue("Use Microsoft's web player" in texts(h.window.decorView))
        Prefs(h).console = "ps5"
        h.go("source")
        assertTrue("No PS5 linked yet." in texts(h.window.decorView))
    }

    @Test fun accountLinksAreTakenOnce() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gamaloop-subtitle://login?assertion=abc"))
        val h = start(link)
        // Starting with the link consumes it, because the activity clears the intent's data. A
        // second takeCode on the same intent therefore does nothing, and the test expects no
        // sign-in.
        assertNull(link.data)
        assertFalse(app.fendavel.phone.ui.GamaloopUi.takeCode(h, link))
        // A link outside the app's own scheme is refused.
        assertFalse(app.fendavel.phone.ui.GamaloopUi.takeCode(h, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x"))))
        assertEquals(false, app.fendavel.phone.gamaloop.Gamaloop.loggedIn())
    }

    @Test fun eachProfileHoldsItsOwnAreas() {
        val h = start()
        // The copy starts with the built-in profile's single area. Adding one on the areas page
        // gives the copy two areas while the original keeps one.
        h.go("profile"); click(h, "Make a copy")
        h.go("areas"); click(h, "＋ Add read area")
        h.go("profile")
        // Only the part after the middle dot, the area count, is compared.
        fun count() = texts(h.window.decorView).single { it.startsWith("For ") }.substringAfter("· ")
        assertEquals("2 read area(s)", count())
        pick(h, "GTA VI")
        assertEquals("1 read area(s)", count())
        pick(h, "GTA VI (copy)")
        assertEquals("2 read area(s)", count())
    }

    @Test fun tvIsPairedSwitchedAndForgotten() {
        System.setProperty("fendavel.tvs", "Den,127.0.0.1:9,4821")
        val h = start()
        h.go("show"); click(h, "Find TVs")
        until { "📺 Den" in texts(h.window.decorView) }
        // A wrong code goes in first and then the right one, and each answer is the toast that
        // follows.
        assertEquals("That isn't the code on the TV.", answer(h, "📺 Den", "1111"))
        assertEquals("Paired with Den.", answer(h, "📺 Den", "4821"))
        until { views(h.window.decorView).any { it is SwitchRow && "Den" in texts(it) } }
        // Tapping the TV's switch row turns it off, which the core then reports as on == false.
        views(h.window.decorView).single { it is SwitchRow && "Den" in texts(it) }.performClick()
        until { App.core.pairedTvs().single().on == false }
        click(h, "Forget")
        // Forget must remove the pairing from the core and the row from the page, and the test
        // waits for both.
        until { App.core.pairedTvs().isEmpty() && "Den" !in texts(h.window.decorView) }
    }

    @Test fun ps5PageLinksTheAnnouncedConsole() {
        System.setProperty("fendavel.ps5", "127.0.0.2,12345678")
        val h = start()
        Prefs(h).console = "ps5"
        // An account id derived from a sign-in code is saved before linking.
        Ps5.saveAccountId(h, Psn.accountId("signed-in"))
        fun find() { click(h, "Find the PS5"); until { "127.0.0.2" in texts(h.window.decorView) } }
        h.go("source"); find()
        assertEquals("WRONG_PIN", answer(h, "127.0.0.2", "1111 2222"))
        // After the failed attempt the console is searched for again before the second try.
        find()
        assertEquals("LINKED", answer(h, "127.0.0.2", "1234-5678"))
        until { "Linked: PS5" in texts(h.window.decorView) }
    }

    @Test fun englishTextInAFrameGivesItsLine() {
        val h = start()
        runCard {
            val frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)
            val paint = Paint().apply { color = Color.WHITE; textSize = 36f }
            // With a 360-pixel frame, "Get in the car" is drawn about 0.28 down, above the default
            // subtitles area that spans 0.8 to 0.95 of the height. "Follow me" is drawn about 0.92
            // down, inside that area, so only it is read live.
            Canvas(frame).apply { drawColor(Color.BLACK); drawText("Get in the car", 200f, 100f, paint) }
                .drawText("Follow me", 200f, 330f, paint)
            // The fixed map supplies both translations without any outside service.
            translating("Follow me" to "دنبالم کن", "Get in the car" to "سوار ماشین شو") {
                // Offering the frame to the running reader feeds the live lines, and idling lets
                // the page show them.
                App.reader!!.offer(frame); ShadowLooper.idleMainLooper()
                // The whole picture gives both rows, each with its translation.
                views(h.window.decorView).first { it.contentDescription == "Translate the whole picture" }.performClick()
                until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            }
            // The snapshot lists lines from top to bottom, each English line followed by its
            // translation, with a blank line between pairs.
            assertEquals("Get in the car\nسوار ماشین شو\n\nFollow me\nدنبالم کن",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
            // Only the row in the subtitles area is read live.
            assertTrue("Follow me" in texts(h.window.decorView) && "Get in the car" !in texts(h.window.decorView))
            views(h.window.decorView).first { it.contentDescription == "Live translations full screen" }.performClick()
            // The full-screen dialog is expected to show the live line's translation.
            assertTrue("دنبالم کن" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        }
    }

    @Test fun xboxWebPlayerIsReadWhileShown() {
        val h = start()
        // The service and the English target are chosen before starting, and the ready status
        // checked below names that language.
        Prefs(h).console = "xbox"; App.core.setService(Service.LOCAL, "")
        h.go("translator"); pick(h, "English")
        h.go("play"); click(h, "Start translating")
        // Building the player from the intent that Host started runs its onCreate, which sets
        // READING.
        val player = Robolectric.buildActivity(XboxActivity::class.java, shadowOf(h).nextStartedActivity).setup()
        assertEquals(Live.State.READING, Live.state)
        // Not signed in: the sign-in opens, and the profile's game is still prepared, for the chosen language.
        until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() } == "ورود به نمونه" && "ready: gta6 (en)" in texts(h.window.decorView) }
        // Waits until the reader has read at least one copied frame, which the preview should then
        // show.
        until { (App.reader?.read ?: 0) > 0 }
        assertNotNull(preview(h).picture)
        // Running the lifecycle through to destroy must end the run and clear App.reader.
        player.pause().stop().destroy()
        assertEquals(Live.State.ENDED to null, Live.state to App.reader)
    }

    @Test fun areasPageShowsTheRunningSourcesPicture() {
        val h = start()
        h.go("areas")
        // Before any source runs, the preview has no picture.
        assertNull(preview(h).picture)
        runCard {
            val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)
            App.reader!!.offer(frame); ShadowLooper.idleMainLooper()
            assertNotNull(preview(h).picture)
            // After leaving the page and coming back, the preview must hold the very bitmap that
            // was offered.
            h.go("play"); h.go("areas")
            assertSame(frame, preview(h).picture)
        }
    }

    /** Runs [f] while the core translates with [memory] alone. */
    private fun translating(vararg memory: Pair<String, String>, f: () -> Unit) {
        setDeviceTranslator(object : DeviceTranslator {
            // Text missing from the map gives null, meaning no translation.
            override fun translate(text: String, context: List<Pair<String, String>>) = mapOf(*memory)[text]
        })
        try { f() } finally { setDeviceTranslator(Gamaloop.translator) }
    }

    /** Runs [f] while the capture-card source runs on a plugged-in card. */
    private fun runCard(f: () -> Unit) {
        val ctx = RuntimeEnvironment.getApplication()
        // An external-facing camera named card, together with the camera permission, lets the CARD
        // source find a capture card.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_EXTERNAL)
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera("card", chars)
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val i = Intent(ctx, TranslateService::class.java).putExtra("source", "CARD")
        val service = Robolectric.buildService(TranslateService::class.java, i).create().startCommand(0, 1)
        ShadowLooper.idleMainLooper()
        // Destroying the service in finally stops the source even when f throws.
        try { f() } finally { service.destroy() }
    }

    private fun preview(h: Host) = views(h.window.decorView).filterIsInstance<PreviewView>().first()

    /** Waits for work on the app's background threads to show. */
    private fun until(ok: () -> Boolean) {
        // Up to 500 polls, 10 ms apart, give about five seconds plus the looper time before the
        // wait fails.
        repeat(500) { ShadowLooper.idleMainLooper(); if (ok()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** Taps [button], types [typed] in the dialog it opens, confirms, and gives the message that follows. */
    private fun answer(h: Host, button: String, typed: String): String {
        // Counting toasts first means that a toast shown earlier cannot end the wait.
        val before = ShadowToast.shownToastCount()
        click(h, button)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(typed)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.shownToastCount() > before }
        return ShadowToast.getTextOfLatestToast()
    }

    /** Chooses [title] in the drop-down that offers it. */
    private fun pick(h: Host, title: String) = views(h.window.decorView).filterIsInstance<Spinner>().first { s -> (0 until s.count).any { s.getItemAtPosition(it) == title } }.let { s ->
        s.onItemSelectedListener!!.onItemSelected(s, null, (0 until s.count).first { s.getItemAtPosition(it) == title }, 0L)
    }

    /**
     * Clicks the first view, in depth-first order, whose text matches exactly.
     */
    private fun click(h: Host, text: String) = views(h.window.decorView).first { (it as? TextView)?.text?.toString() == text }.performClick()

    /**
     * Lists a view and all its descendants depth-first, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View): List<String> = when {
        // Hidden views and everything inside them are left out, so text on pages that are not
        // shown is not counted.
        v.visibility != View.VISIBLE -> emptyList()
        // Blank text views give nothing.
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
