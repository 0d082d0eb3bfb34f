/*
 * Builds the game-profile settings screen from scratch on every refresh. It draws a picker of
 * built-in and user profiles, a card for the active profile, and switches for how translations are
 * drawn. Every change goes through cfg, and most changes then call h.rerender() so the screen is
 * rebuilt from the new state.
 */
package app.fendavel.phone.ui

import android.widget.LinearLayout

// Settings: game profile. Profiles carry read areas, look and game pages.
class ProfilePanel(h: Host) : Panel(h) {
    override fun refresh() {
        view.removeAllViews()
        add(k.h3(T("Game profile")))
        add(k.muted(T("A profile holds a game's read areas, how its translations look, and the game's own pages it translates. Built-in profiles can't be changed: make a copy to adjust one.")))
        val current = cfg.activeProfile()
        // Without an active profile, only the heading and intro text are shown.
        if (current == null) return
        val opts = mutableListOf<Pair<String, String>>()
        // Entries with NUL-prefixed ids come before each run of profiles, built-ins first. The
        // user group appears only when user profiles exist.
        opts.add("\u0000group:b" to T("Built-in"))
        for (x in cfg.builtins()) opts.add(x.optString("id") to x.optString("name"))
        if (cfg.profiles().isNotEmpty()) {
            opts.add("\u0000group:m" to T("Your profiles"))
            for (x in cfg.profiles()) opts.add(x.optString("id") to x.optString("name"))
        }
        add(k.field(T("Profile in use"), k.select(opts, current.optString("id")) { id: String ->
            cfg.useProfile(id); h.rerender()
        }))
        // Built-in profiles show a fixed name. User profiles get an editable name field, and only
        // they get a Delete button.
        val builtin = cfg.isBuiltin(current)
        val titleRow = if (builtin)
            k.row(k.grow(k.text(current.optString("name"), k.base + 0.5f, k.text, k.bold)), k.badge(T("Built-in")))
        else
            k.row(k.grow(k.input(current.optString("name")) { name -> cfg.renameProfile(name) }), k.badge(T("Yours"), true))
        // Copy reads the active profile again when tapped instead of using the captured `current`.
        val actions = k.row(k.button(T("Make a copy")) { cfg.copyProfile(cfg.activeProfile()!!); h.rerender() })
        if (!builtin) {
            // Deletion runs only after the user confirms the prompt, which names the profile being
            // removed.
            val del = k.button(T("Delete"), false, true, 0) {
                k.ask(T("Delete the profile “{name}”? This can't be undone.", "name" to current.optString("name")), T("Delete")) {
                    cfg.deleteProfile(current); h.rerender()
                }
            }
            actions.addView(del, LinearLayout.LayoutParams(-2, -2).apply { marginStart = k.dp(8) })
        }
        // A profile with no "areas" array counts as 0 read areas.
        val info = k.muted(T("For {game} · {n} read area(s)", "game" to cfg.gameName(current.optString("game")), "n" to (current.optJSONArray("areas")?.length() ?: 0)), true)
        info.setPadding(0, k.dp(8), 0, 0)
        add(k.card(14, titleRow, info, k.gap(12), actions)
            .apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) } })

        val note = k.muted(
            if (builtin) T("Built-in profiles get updates for the game automatically. A copy keeps your changes and stays yours.")
            else T("Your changes to read areas, text style and game pages are saved in this profile."), true)
        note.setPadding(0, k.dp(10), 0, 0)
        add(note)

        // -------- How translations look --------
        add(k.h3(T("How translations look")))
        val overBox = cfg.coverLook()
        for ((value, title) in listOf(false to T("Above the game's text"),
                                      true to T("Over the game's text, on a black box that hides it"))) {
            // The two switches behave as mutually exclusive options over one boolean. Each one is
            // on when the stored cover look equals its own value.
            val active = overBox == value
            val card = k.card(12, k.switch(title, active) { on ->
                if (on != active) { cfg.setCoverLook(if (value) on else !on); h.rerender() }
            })
            card.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(8) }
            add(card)
            // The sub-option to follow the game's lines appears only under the "Above" switch, and
            // only while that mode is selected.
            if (!value && !overBox) {
                val sub = k.card(12, k.switch(T("Follow the game's lines up and down"), cfg.followLook()) { on -> cfg.setFollowLook(on) })
                sub.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(4); marginStart = k.dp(16) }
                add(sub)
            }
        }

    }
}
