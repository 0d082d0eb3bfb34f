package app.fendavel.phone.xbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView

/** Microsoft's Remote Play web player, full screen. */
class XboxActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            loadUrl(PLAYER)
        })
    }

    companion object {
        const val PLAYER = "https://www.xbox.com/play"
        fun open(ctx: Context) = ctx.startActivity(Intent(ctx, XboxActivity::class.java))
    }
}
