/*
 * Keeps a WebView retrying a single fixed URL. A main-frame error hides the view and schedules a
 * reload one second later. The view reappears only when a load finishes with no main-frame error
 * recorded since it started.
 */
package app.fendavel.phone.ui

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Retrying page load: when the main frame fails to load, the view is hidden
 * and the same URL is loaded again after a second. Once a load finishes
 * without error, the view is shown again.
 */
class PlayPanelRetryingPage(private val url: String) : WebViewClient() {
    private var failed = false

    override fun onPageStarted(view: WebView, u: String?, icon: Bitmap?) {
        // Each new load, including the scheduled retry, clears the flag, so one success is enough
        // to unhide the view.
        failed = false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors from subresources are ignored, so a missing image neither hides the page nor
        // starts a retry.
        if (!request.isForMainFrame) return
        failed = true
        view.visibility = View.INVISIBLE // hidden until a load succeeds
        view.postDelayed({ view.loadUrl(url) }, 1000)
    }

    override fun onPageFinished(view: WebView, u: String?) {
        // A failed load still reaches onPageFinished, but the flag stays set, so the view stays
        // hidden until the pending retry succeeds.
        if (!failed && view.visibility == View.INVISIBLE) view.visibility = View.VISIBLE
    }
}
