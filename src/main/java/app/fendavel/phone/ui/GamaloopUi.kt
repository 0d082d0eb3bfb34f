/*
 * Runs the phone's account sign-in and builds the account part of the service page. signIn either
 * hands off to the shop app, or opens login, which creates one AlertDialog whose body LinearLayout
 * is cleared and refilled first by mobileStep and then by codeStep. A successful verify or server
 * login ends in check, which calls ping and refreshCatalog and then runs the caller's done
 * callback. takeCode accepts the link the shop app sends back, and servicePart draws the page from
 * cached status without any network call. The only shared mutable state is the lastHandoff
 * timestamp, which signIn reads and writes and servicePart resets.
 */
package app.fendavel.phone.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.fendavel.phone.gamaloop.Gamaloop

/**
 * Phone UI for the subtitle account: sign-in (hand-off to the shop app when
 * it is installed, otherwise a mobile-number + OTP dialog), status checks and
 * the account section of the service page.
 * A returned link (or a `gamaloop_code` extra) is handled by [takeCode].
 */
object GamaloopUi {

    /**
     * Fallback top-up address, used when topupLink() returns null.
     */
    const val SHOP = "https://shop.example/my-account/subtitle/"
    /**
     * Used both to test whether the shop app is installed and to pin the hand-off intent to that
     * package.
     */
    private const val SHOP_PKG = "com.gamaloop.app"

    /**
     * Any exception from getPackageInfo, such as NameNotFoundException, counts as not installed.
     */
    fun shopInstalled(h: Host): Boolean = try {
        h.act.packageManager.getPackageInfo(SHOP_PKG, 0)
        true
    } catch (e: Exception) {
        false
    }

    /** Time of the last shop hand-off; another one is skipped within 45 s. */
    @Volatile
    private var lastHandoff = 0L

    /**
     * Sign-in entry point: hands over to the shop app when installed,
     * otherwise opens the mobile-number dialog.
     */
    fun signIn(h: Host, done: () -> Unit = {}) {
        val now = System.currentTimeMillis()
        // lastHandoff starts at 0, so the first call passes. A second call 30 s later gives 30000,
        // which is not above 45000, so it goes to the dialog. Exactly 45 s also goes to the dialog
        // because the test is strict.
        if (shopInstalled(h) && now - lastHandoff > 45_000) {
            // Stored before startActivity, so a hand-off that throws still blocks another hand-off
            // for 45 s.
            lastHandoff = now
            try {
                // setPackage limits resolution to the shop app. If it has no matching activity,
                // the exception is caught and the code falls through to the dialog.
                h.act.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("gamaloop://subtitle?handoff=1"))
                        .setPackage(SHOP_PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Toast.makeText(h.act, "ورود با حساب اپ نمونه…", Toast.LENGTH_SHORT).show()
                // done is not called on this path. Sign-in finishes later, when the shop app's
                // link comes back through takeCode.
                return
            } catch (e: Exception) {
                // fall through to the in-app dialog
            }
        }
        // No shop app (or the hand-off failed or was too recent) → sign in
        // with the mobile number and an OTP.
        login(h, done)
    }

    /**
     * Handles a `gamaloop-subtitle` login/activate link or a `gamaloop_code`
     * extra in [intent]; true when it was consumed.
     */
    fun takeCode(h: Host, intent: Intent?): Boolean {
        // Only links with this scheme are treated as account links; other intent data is ignored
        // and left in place.
        val uri = intent?.data?.takeIf { it.scheme == "gamaloop-subtitle" }
        // Read before removeExtra and the data clearing below, which would otherwise hide the
        // code.
        val hasCode = intent?.getStringExtra("gamaloop_code") != null ||
            uri?.host == "activate"
        // Shop hand-over: the assertion from the shop app is exchanged for a
        // session.
        val assertion = uri?.takeIf { it.host == "login" }?.getQueryParameter("assertion")
        // Consume the activation data so it isn't handled again.
        intent?.removeExtra("gamaloop_code")
        // Data is cleared only for a matching link, so a repeated delivery of the same Intent
        // returns false afterwards.
        if (uri != null) intent.data = null
        // An assertion wins over hasCode, so a login link that also carries a code extra only goes
        // through the server login.
        if (assertion != null) {
            h.io {
                // A null result means success; otherwise the result is the message shown to the
                // user.
                val err = Gamaloop.serverLogin(assertion)
                h.ui {
                    if (err == null) {
                        Toast.makeText(
                            h.act,
                            "وارد حساب ${Gamaloop.phone()} شدید ✓",
                            Toast.LENGTH_LONG
                        ).show()
                        // quiet = true refreshes status without the "account active" toast.
                        check(h, quiet = true)
                    } else {
                        Toast.makeText(h.act, err, Toast.LENGTH_LONG).show()
                        login(h) // fall back to the in-app OTP dialog
                    }
                }
            }
            // Returns true at once, before the exchange has finished.
            return true
        }
        // Activation codes are no longer used: point the customer to sign-in.
        if (hasCode) {
            Toast.makeText(h.act, "کد فعال‌سازی دیگر لازم نیست؛ با شماره‌ی موبایل وارد شوید.", Toast.LENGTH_LONG).show()
            // Goes through signIn rather than login, so the shop hand-off and its 45 s rule still
            // apply.
            if (!Gamaloop.loggedIn()) signIn(h)
            return true
        }
        // Also reached for a null intent.
        return false
    }

    /**
     * No account → open sign-in; an existing account → quiet status
     * refresh instead.
     */
    fun askIfMissing(h: Host) {
        // A logged-in account only gets a quiet refresh; otherwise sign-in starts.
        if (Gamaloop.loggedIn()) check(h, quiet = true) else signIn(h)
    }

    /**
     * Refresh status (ping + catalog) then `done`; a logged-out session goes
     * to sign-in instead, which receives `done`.
     */
    fun check(h: Host, quiet: Boolean, done: () -> Unit = {}) {
        h.io {
            // ping and refreshCatalog run one after the other, and the catalog is refreshed even
            // when ping reports a logged-out session.
            val st = Gamaloop.ping()
            Gamaloop.refreshCatalog()
            h.ui {
                when {
                    // Only the first matching branch runs. For example, ok = true and quiet =
                    // false shows the success toast even when noCredit is also true.
                    st.loggedOut -> {
                        st.error?.let { Toast.makeText(h.act, it, Toast.LENGTH_LONG).show() }
                        // Dead session → straight back into sign-in.
                        signIn(h, done)
                        // Skips the message toast and done here. signIn now owns done, which runs
                        // only if its dialog path completes.
                        return@ui
                    }
                    st.ok && !quiet -> Toast.makeText(h.act, "حساب نمونه فعال است ✓", Toast.LENGTH_LONG).show()
                    !st.ok && st.error != null -> Toast.makeText(h.act, st.error, Toast.LENGTH_LONG).show()
                    // Reached, for example, with ok = false, error = null and noCredit = true, or
                    // with ok = true, quiet = true and noCredit = true.
                    st.noCredit -> Toast.makeText(h.act, "اعتبار حساب شما تمام شده است. حساب را شارژ کنید.", Toast.LENGTH_LONG).show()
                }
                // Evaluated after the when, so a message shows in any non-quiet outcome except
                // logged-out.
                st.message?.let { if (!quiet) Toast.makeText(h.act, it, Toast.LENGTH_LONG).show() }
                done()
            }
        }
    }

    /**
     * In-app sign-in dialog: mobile number → captcha (when required) →
     * OTP → done.
     */
    fun login(h: Host, done: () -> Unit = {}) {
        // Each call builds a new dialog; nothing stops two from being open at once.
        val k = h.k
        val wrap = LinearLayout(h.act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(k.dp(22), k.dp(8), k.dp(22), k.dp(4))
        }
        val dlg = AlertDialog.Builder(h.act)
            .setTitle("ورود به نمونه")
            .setView(wrap)
            .setNegativeButton("بعداً", null)
            .create()
        // The window flags below are changed after show().
        dlg.show()
        dlg.window?.run {
            // The dialog must take focus and lift with the keyboard so the
            // number/captcha/OTP fields stay above it, with the keyboard up
            // immediately.
            clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        // Starts with an empty number field.
        mobileStep(h, dlg, wrap, "", done)
    }

    /** Open the keyboard on [v] right after the dialog settles. */
    private fun focusKeyboard(v: EditText) {
        // post defers the focus and keyboard request until the view is attached to the shown
        // dialog.
        v.post {
            v.requestFocus()
            (v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * All three fields (number, captcha and OTP) use the phone keyboard. LTR direction keeps
     * digits in order inside the right-to-left layout.
     */
    private fun ltrInput(h: Host, hint: String, digits: Boolean): EditText = EditText(h.act).apply {
        this.hint = hint
        inputType = if (digits) InputType.TYPE_CLASS_PHONE
        else InputType.TYPE_CLASS_TEXT
        textDirection = View.TEXT_DIRECTION_LTR
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        isSingleLine = true
        textSize = h.k.base + 2f
    }

    /**
     * Builds a new LayoutParams on every call, because one params object cannot be shared between
     * views. top is a margin in the units passed to k.dp.
     */
    private fun lp(h: Host, top: Int = 12) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = h.k.dp(top) }

    /** Step 1: mobile number + captcha (when the server asks for one). */
    private fun mobileStep(h: Host, dlg: AlertDialog, body: LinearLayout, initialMobile: String, done: () -> Unit) {
        val k = h.k
        // Clearing the body lets the same dialog be reused when codeStep's "change number" button
        // comes back here.
        body.removeAllViews()
        body.addView(k.muted("با شماره‌ی موبایل خود وارد شوید (همان حساب سایت و اپ فروشگاه نمونه). اگر حساب ندارید، با همین کار ساخته می‌شود.", true))

        val mobile = ltrInput(h, "09xxxxxxxxx", digits = true).apply { setText(initialMobile) }
        body.addView(mobile, lp(h))
        focusKeyboard(mobile)

        // Both captcha views stay hidden until loadCaptcha receives an image.
        val captchaImg = ImageView(h.act).apply { adjustViewBounds = true; visibility = View.GONE }
        val captcha = ltrInput(h, "عدد داخل تصویر", digits = true).apply { visibility = View.GONE }
        body.addView(captchaImg, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, k.dp(70)).apply { topMargin = k.dp(12) })
        body.addView(captcha, lp(h, 8))

        val err = k.callout("", k.err).apply { visibility = View.GONE }
        body.addView(err, lp(h, 8))
        // The real listener is set further down, once showErr and loadCaptcha exist.
        val next = k.button("ارسال کد تأیید", true) { }
        body.addView(next, lp(h, 14))

        fun showErr(m: String?) {
            // null and "" both hide the error box.
            err.text = m ?: ""; err.visibility = if (m.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        fun loadCaptcha() {
            h.io {
                // A null image means the fetch failed (e holds the message), an empty string means
                // no captcha is needed, and anything else is base64 image data.
                val (img, e) = Gamaloop.siteCaptcha()
                h.ui {
                    if (img == null) { showErr(e); return@ui }
                    if (img.isEmpty()) { // no captcha needed
                        captchaImg.visibility = View.GONE; captcha.visibility = View.GONE
                        return@ui
                    }
                    try {
                        // substringAfter returns the whole string when the marker is missing, so
                        // both data-URI and bare base64 text are decoded.
                        val bytes = Base64.decode(img.substringAfter("base64,"), Base64.DEFAULT)
                        captchaImg.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                        captchaImg.visibility = View.VISIBLE; captcha.visibility = View.VISIBLE
                        // A new image clears the previous answer.
                        captcha.setText("")
                    } catch (t: Exception) {
                        showErr("تصویر امنیتی باز نشد؛ دوباره امتحان کنید.")
                    }
                }
            }
        }
        // Tapping the image fetches a new captcha.
        captchaImg.setOnClickListener { loadCaptcha() }
        loadCaptcha()

        next.setOnClickListener {
            // Example: "۰۹۱۲ ۱۲۳-۴۵۶۷" becomes "0912 123-4567" and then "09121234567", which
            // passes (11 digits starting with 09). "+989121234567" becomes "989121234567" and
            // fails.
            val phone = faToEn(mobile.text.toString()).replace(Regex("\\D"), "")
            if (!Regex("""^09\d{9}$""").matches(phone)) {
                showErr("شماره‌ی موبایل را درست وارد کنید (مثل 09121234567).")
                return@setOnClickListener
            }
            // The button stays disabled until the reply arrives, so repeated taps send no
            // duplicate requests.
            next.isEnabled = false; showErr(null)
            h.io {
                // The captcha text is sent even while its field is hidden, in which case it is
                // normally empty.
                val step = Gamaloop.siteStart(phone, faToEn(captcha.text.toString()))
                h.ui {
                    next.isEnabled = true
                    if (step.error != null) {
                        // Every error fetches a new captcha, and that fetch also clears the typed
                        // answer.
                        showErr(step.error); loadCaptcha()
                    } else {
                        // The returned step is passed on, and codeStep reads its purpose.
                        codeStep(h, dlg, body, phone, step, done)
                    }
                }
            }
        }
    }

    /** Step 2: OTP code (+ resend / change number). */
    private fun codeStep(h: Host, dlg: AlertDialog, body: LinearLayout, mobile: String, step: Gamaloop.Step, done: () -> Unit) {
        val k = h.k
        body.removeAllViews()
        body.addView(k.muted("کد تأیید به $mobile پیامک شد. آن را وارد کنید.", true))
        val code = ltrInput(h, "کد تأیید", digits = true)
        body.addView(code, lp(h))
        focusKeyboard(code)
        val err = k.callout("", k.err).apply { visibility = View.GONE }
        body.addView(err, lp(h, 8))
        val enter = k.button("ورود", true) { }
        body.addView(enter, lp(h, 14))
        // The same purpose goes with both the resend and the verify calls.
        val purpose = step.purpose
        val links = k.row(
            k.grow(k.button("ارسال دوباره‌ی کد") {
                h.io {
                    // This button is never disabled, so each tap sends another resend request.
                    val r = Gamaloop.siteResend(mobile, purpose)
                    h.ui {
                        if (r.error != null) { err.text = r.error; err.visibility = View.VISIBLE }
                        else Toast.makeText(h.act, "کد دوباره فرستاده شد.", Toast.LENGTH_SHORT).show()
                    }
                }
            }),
            k.grow(k.button("تغییر شماره") {
                // Returns to step 1 in the same dialog with the number filled in, and a new
                // captcha is loaded there.
                mobileStep(h, dlg, body, mobile, done)
            }),
            spacing = 10,
        )
        body.addView(links, lp(h, 10))

        enter.setOnClickListener {
            // Example: "۱۲۳۴۵" becomes "12345", 5 digits, so it is accepted. "123" is rejected.
            // Only a minimum length is checked.
            val c = faToEn(code.text.toString()).replace(Regex("\\D"), "")
            if (c.length < 4) {
                err.text = "کد تأیید را کامل وارد کنید."; err.visibility = View.VISIBLE
                return@setOnClickListener
            }
            enter.isEnabled = false; err.visibility = View.GONE
            h.io {
                val r = Gamaloop.siteVerify(mobile, c, purpose)
                h.ui {
                    enter.isEnabled = true
                    // Only "done" closes the dialog; any other value, including null, shows the
                    // server error or a default message.
                    when (r.next) {
                        "done" -> {
                            dlg.dismiss()
                            Toast.makeText(
                                h.act,
                                "وارد حساب ${Gamaloop.phone()} شدید ✓",
                                Toast.LENGTH_LONG
                            ).show()
                            // done runs after check finishes, not when the dialog is dismissed.
                            check(h, quiet = true, done = done)
                        }
                        else -> {
                            err.text = r.error ?: "ورود کامل نشد."
                            err.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps Extended Arabic-Indic (U+06F0–06F9) and Arabic-Indic (U+0660–0669) digits to ASCII.
     * Example: '۷' is U+06F7, 0x06F7 − 0x06F0 = 7, and 7 + '0' gives '7'.
     */
    private fun faToEn(s: String): String = s.map {
        when (it.code) {
            in 0x06F0..0x06F9 -> (it.code - 0x06F0 + '0'.code).toChar()
            in 0x0660..0x0669 -> (it.code - 0x0660 + '0'.code).toChar()
            else -> it
        }
    }.joinToString("")

    /**
     * The reverse mapping, into the U+06F0 range only. Example: "1,250" becomes "۱,۲۵۰", and
     * non-digits such as the comma are kept.
     */
    private fun faDigits(s: String): String = s.map {
        if (it in '0'..'9') ('۰' + (it - '0')) else it
    }.joinToString("")

    /**
     * If no app can open the address, it is shown in a toast so the user can still see it.
     */
    private fun open(h: Host, url: String) {
        try {
            h.act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Toast.makeText(h.act, url, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Account section of the service page: sign-in when logged out,
     * otherwise the card with balance, status and account actions.
     */
    fun servicePart(p: Panel, add: (View) -> Unit) {
        val h = p.h
        val k = h.k
        // Cached status from the last ping; building the page makes no network call.
        val st = Gamaloop.lastStatus()
        val loggedIn = Gamaloop.loggedIn()

        add(k.section("حساب نمونه"))
        val card = k.column()
        if (!loggedIn) {
            card.addView(k.text("وارد حساب نشده‌اید", k.base, k.warn, k.bold))
            card.addView(
                k.muted(
                    "برای زیرنویس، با شماره‌ی موبایل وارد شوید. هر جمله‌ی زیرنویس از اعتبار حساب کم می‌کند؛ اعتبار را از سایت یا اپ فروشگاه نمونه بخرید.",
                    true
                )
            )
            card.addView(k.row(
                k.grow(k.button(
                    if (shopInstalled(h)) "ورود با اپ نمونه" else "ورود با شماره‌ی موبایل",
                    primary = true
                ) {
                    // Resetting to 0 means the next 45 s test always passes.
                    lastHandoff = 0L // explicit tap: always allow a fresh handoff
                    // p.refresh runs only when the dialog path completes; a shop hand-off
                    // refreshes later, through takeCode and a later page refresh.
                    signIn(h) { p.refresh() }
                }),
                spacing = 10,
            ).apply { layoutParams = lp(h) })
        } else {
            card.addView(k.text(Gamaloop.phone(), k.base + 1f, k.text, k.bold).apply {
                textDirection = View.TEXT_DIRECTION_LTR; textAlignment = View.TEXT_ALIGNMENT_VIEW_START
            })
            // "%,d" uses the default locale's grouping. Example: 12500 becomes "12,500", then
            // "۱۲,۵۰۰".
            val bal = faDigits("%,d".format(st.balance))
            // Colour rule: noCredit or a negative balance gives the error colour, otherwise low
            // gives the warning colour, otherwise the ok colour. A balance of -5 is red even when
            // noCredit is false.
            card.addView(k.text(
                "اعتبار: $bal",
                k.base + 3f,
                if (st.noCredit || st.balance < 0) k.err else if (st.low) k.warn else k.ok,
                k.bold
            ).apply { layoutParams = lp(h, 6) })
            // The "running low" note is left out when credit is already gone.
            if (st.low && !st.noCredit)
                card.addView(k.muted("اعتبار رو به اتمام است.", true))
            // Service stopped: say why.
            Gamaloop.stopped?.let { m ->
                card.addView(k.callout(m, k.err).apply { layoutParams = lp(h, 8) })
            }
            // Status error, unless it repeats the "stopped" callout.
            st.error?.takeIf { it != Gamaloop.stopped }?.let { m ->
                card.addView(k.callout(m, k.err).apply { layoutParams = lp(h, 8) })
            }
            // message is shown as a warning callout, separate from the error callouts above.
            st.message?.let { m ->
                card.addView(k.callout(m, k.warn).apply { layoutParams = lp(h, 8) })
            }
            // Offer to move the session to this phone when it isn't active here.
            if (!st.activeHere || Gamaloop.stopped?.contains("دستگاه دیگری") == true) {
                // Shown when the session is not active here, or when the stopped text contains a
                // fixed phrase.
                card.addView(k.button("ادامه‌ی زیرنویس روی همین گوشی", primary = true) {
                    // The page is rebuilt after startHere returns, so the new state is read from
                    // Gamaloop.
                    h.io { Gamaloop.startHere(); h.ui { p.refresh() } }
                }.apply { layoutParams = lp(h) })
            }
            card.addView(k.row(
                k.grow(k.button("شارژ حساب", primary = st.low || st.noCredit) {
                    h.io {
                        // The top-up link is fetched on each tap; if it is null, SHOP is used.
                        val link = Gamaloop.topupLink() ?: SHOP
                        h.ui { open(h, link) }
                    }
                }),
                k.grow(k.button("به‌روزرسانی") { check(h, quiet = true) { p.refresh() } }),
                spacing = 10,
            ).apply { layoutParams = lp(h) })
            // Logout happens only after confirmation, and the page then refreshes.
            card.addView(k.button("خروج از حساب") {
                AlertDialog.Builder(h.act)
                    .setMessage("از حساب ${Gamaloop.phone()} روی این گوشی خارج می‌شوید.")
                    .setPositiveButton("خروج") { _, _ -> h.io { Gamaloop.logout(); h.ui { p.refresh() } } }
                    .setNegativeButton("انصراف", null).show()
            }.apply { layoutParams = lp(h, 8) })
        }
        // The card is added only once all of its rows for the current branch are built.
        add(k.box(14, card).apply { layoutParams = lp(h) })

        // ── How translation works ─────────────────────────────────────────
        add(k.section("ترتیب ترجمه"))
        // memorySize is read once while the page is built, so the count changes only on the next
        // refresh.
        add(k.muted(
            "۱. حافظه‌ی زیرنویس سایت نمونه: پیش از شروع، زیرنویس‌های آماده‌ی بازی دانلود می‌شود و خط‌های آشنا فوراً نشان داده می‌شوند.\n" +
            "۲. هوش مصنوعی سایت: خط‌های تازه از طریق سرور نمونه ترجمه می‌شوند.\n" +
            "۳. هر جمله‌ی نشان‌داده‌شده از اعتبار حساب کم می‌کند (تکرار همان جمله در چند دقیقه رایگان است).\n\n" +
            "حافظه‌ی این بازی روی گوشی: " + faDigits(Gamaloop.memorySize().toString()) + " خط",
            true
        ))
    }
}
