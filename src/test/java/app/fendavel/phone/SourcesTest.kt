/*
 * Starts the translate service under Robolectric with a source extra and checks the Live state and
 * detail it reports. The PS5 tests announce a console through the fendavel.ps5 system property and
 * link it with Ps5.save. They then poll Live until the expected state, destroy the service and
 * forget the console so later tests start unlinked. Further tests check that a saved console
 * survives a save and load, and that registering rejects a bad account id.
 */
package app.fendavel.phone

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.PsConsole
import app.fendavel.phone.run.Live
import app.fendavel.phone.run.TranslateService
import app.fendavel.phone.ui.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The PS5, Xbox and capture-card sources as the translate service starts them. */
@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new service and runs one start command with flags 0 and start id 1. The
     * caller must destroy the service it gets back.
     */
    private fun start(source: String) =
        Robolectric.buildService(TranslateService::class.java, Intent(ctx, TranslateService::class.java).putExtra("source", source))
            .create().startCommand(0, 1)

    @Test fun sourcesThatCannotRunSayWhy() {
        // With nothing linked and no card present, each source reports at once why it cannot run.
        start("PS5")
        assertEquals(Live.State.FAILED to "PS5: link a console in Source first", Live.state to Live.detail)
        start("XBOX")
        assertEquals("Xbox: open the web player", Live.detail)
        start("CARD")
        assertEquals(Live.State.FAILED to "no capture card found", Live.state to Live.detail)
    }

    @Test fun ps5LoginPinIsPassedOn() {
        // The announced console's third field is the login PIN it accepts. 4321 reaches READING,
        // while an empty or different PIN fails with the PIN message.
        System.setProperty("fendavel.ps5", "127.0.0.3,12345678,4321")
        Robolectric.buildActivity(Host::class.java).setup()
        Ps5.save(ctx, PsConsole("127.0.0.3", "Den", byteArrayOf(1, 2), "1a2b".toByteArray(), byteArrayOf(9)))
        for ((pin, state) in listOf("4321" to Live.State.READING, "" to Live.State.FAILED, "1111" to Live.State.FAILED)) {
            Prefs(ctx).psLoginPin = pin
            val service = start("PS5")
            try {
                // Polls up to 500 times, 10 ms apart, idling the main looper so posted state
                // changes land. The assertion uses the PIN as its failure message.
                for (n in 0 until 500) { ShadowLooper.idleMainLooper(); if (Live.state == state) break; Thread.sleep(10) }
                assertEquals(pin, state, Live.state)
                if (state == Live.State.FAILED) assertEquals("PS5 asks for its login PIN: enter it in Source", Live.detail)
            } finally { service.destroy() }
        }
        Ps5.save(ctx, null)
    }

    @Test fun ps5StreamIsOpenedAgainAfterAFailedRestart() {
        System.setProperty("fendavel.ps5", "127.0.0.4,12345678")
        Robolectric.buildActivity(Host::class.java).setup()
        Ps5.save(ctx, PsConsole("127.0.0.4", "Den", byteArrayOf(1, 2), "1a2b".toByteArray(), byteArrayOf(9)))
        var connects = 0
        // Counts each entry into READING, so a count of two shows that the stream was opened a
        // second time.
        val w = object : Live.Watcher { override fun changed() { if (Live.state == Live.State.READING) connects++ } }
        Live.watch(w)
        val service = start("PS5")
        fun until(ok: () -> Boolean) { for (n in 0 until 1000) { if (ok()) return; Thread.sleep(10) }; throw AssertionError("timed out") }
        try {
            until { connects == 1 }
            // No picture comes, and the console is gone when the watchdog opens the session again.
            System.setProperty("fendavel.ps5", "")
            // The wait ends at the first "again (1)" restart logged under PsStream, which proves a
            // restart was tried while the console was absent. Only then is the console announced
            // again.
            until { ShadowLog.getLogsForTag("PsStream").any { it.msg.endsWith("again (1)") } }
            System.setProperty("fendavel.ps5", "127.0.0.4,12345678")
            until { connects == 2 }
        } finally { service.destroy(); Live.unwatch(w); Ps5.save(ctx, null) }
    }

    @Test fun linkedPs5IsKeptAndForgotten() {
        val c = PsConsole("127.0.0.1", "Den", byteArrayOf(1, 2), "1a2b".toByteArray(), byteArrayOf(9))
        Ps5.save(ctx, c)
        val back = Ps5.saved(ctx)!!
        assertEquals("Den", back.nickname)
        assertArrayEquals(c.rpKey, back.rpKey)
        // The credential bytes are the text 1a2b, and they are expected back as the hexadecimal
        // number 0x1a2b.
        assertEquals(0x1a2bL, back.credential)
        Ps5.save(ctx, null)
        assertNull(Ps5.saved(ctx))
    }

    @Test fun registerRefusesABadAccountId() {
        // Text that is not Base64 and Base64 that decodes to only three bytes must both return
        // null and report ACCOUNT through the callback.
        for (id in listOf("not base64!", "AAAA")) {
            var result: Ps5.LinkResult? = null
            assertNull(Ps5.register("127.0.0.1", id, 12345678, {}) { r, _ -> result = r })
            assertEquals(Ps5.LinkResult.ACCOUNT, result)
        }
    }
}
