package app.fendavel.phone.ui

import android.app.AlertDialog
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast
import app.fendavel.phone.Prefs
import app.fendavel.phone.ps.Ps5
import app.fendavel.phone.ps.Psn
import java.io.IOException

/** Settings: where the picture comes from, and linking a PS5. */
class SourcePanel(h: Host) : Panel(h) {
    private val found = k.column()

    override fun refresh() {
        view.removeAllViews()
        val prefs = Prefs(h.act)
        add(k.h3(T("Picture source")))
        add(k.field(T("Console"), k.select(listOf(
            "\u0000none" to T("Choose…"), "ps5" to "PlayStation 5", "xbox" to "Xbox", "card" to T("Capture card"),
        ), prefs.console) { prefs.console = it; h.rerender() }))
        when (prefs.console) {
            "xbox" -> add(k.check(T("Use Microsoft's web player"), prefs.xboxWebPlayer) { prefs.xboxWebPlayer = it })
            "card" -> add(k.check(T("Capture card sound"), prefs.cardSound) { prefs.cardSound = it })
            "ps5" -> ps5(prefs)
        }
    }

    private fun ps5(prefs: Prefs) {
        val saved = Ps5.saved(h.act)
        add(k.muted(saved?.let { T("Linked: {name}", "name" to it.nickname.ifEmpty { it.host }) } ?: T("No PS5 linked yet."), true))
        saved?.let { add(k.button(T("Forget this PS5")) { Ps5.save(h.act, null); h.rerender() }) }
        add(k.field(T("Account ID"), k.input(Ps5.accountId(h.act)) { Ps5.saveAccountId(h.act, it.trim()) }))
        add(k.button(T("Sign in to find the account ID")) { signIn() })
        add(k.field(T("Login PIN"), k.input(prefs.psLoginPin, number = true) { prefs.psLoginPin = it.trim() }))
        add(k.button(T("Find the PS5"), true) {
            found.removeAllViews(); found.addView(k.muted(T("Looking…"), true))
            Ps5.discover { hosts -> h.ui {
                found.removeAllViews()
                if (hosts.isEmpty()) found.addView(k.muted(T("No PS5 found on this network."), true))
                hosts.forEach { c -> found.addView(k.button(c.host) { link(c.host) }) }
            } }
        }.apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })
        add(found)
    }

    /** Links the PS5 at [host] with the PIN its Remote Play screen shows. */
    private fun link(host: String) {
        val pin = k.input("", number = true) {}
        AlertDialog.Builder(h.act).setTitle(T("PIN shown on the PS5")).setView(pin)
            .setPositiveButton(T("Link")) { _, _ ->
                val p = Ps5.pinOf(pin.text.toString())
                    ?: return@setPositiveButton Toast.makeText(h.act, T("The PIN has 8 digits."), Toast.LENGTH_LONG).show()
                Ps5.register(host, Ps5.accountId(h.act), p, {}) { result, console -> h.ui {
                    if (console != null) Ps5.save(h.act, console)
                    Toast.makeText(h.act, result.name, Toast.LENGTH_LONG).show()
                    h.rerender()
                } }
            }.setNegativeButton(T("Cancel"), null).show()
    }

    /** Opens the account's sign-in page and trades its redirect's code for the account ID. */
    private fun signIn() {
        val web = WebView(h.act)
        val d = AlertDialog.Builder(h.act).setView(web).setNegativeButton(T("Cancel"), null).show()
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!Psn.isRedirect(url)) return false
                d.dismiss()
                val code = android.net.Uri.parse(url).getQueryParameter("code") ?: return true
                h.io {
                    val msg = try { Ps5.saveAccountId(h.act, Psn.accountId(code)); null } catch (e: IOException) { e.message }
                    h.ui { msg?.let { Toast.makeText(h.act, it, Toast.LENGTH_LONG).show() }; h.rerender() }
                }
                return true
            }
        }
        web.loadUrl(Psn.loginUrl)
    }
}
