package app.fendavel.phone

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fendavel.phone.ui.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Starts the app's main activity and prints what the main page shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun mainPageShows() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val shown = texts(host.window.decorView)
        println(shown.joinToString("\n"))
        assertTrue(shown.isNotEmpty())
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
