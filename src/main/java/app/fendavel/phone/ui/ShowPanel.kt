package app.fendavel.phone.ui

import android.app.AlertDialog
import android.widget.Toast
import app.fendavel.phone.App
import app.fendavel.phone.core.PairResult
import app.fendavel.phone.core.Tv

/** Settings: the outputs, that is, this phone's overlays and the TVs that show the translation. */
class ShowPanel(h: Host) : Panel(h) {
    private val list = k.column()

    override fun refresh() {
        view.removeAllViews()
        add(k.h3(T("Show on")))
        add(k.check(T("Overlays"), cfg.bool("overlays_enabled", true)) { cfg.put("overlays_enabled", it) })
        add(k.check(T("Overlays on this phone"), cfg.bool("device_overlays", true)) { cfg.put("device_overlays", it, true) })
        add(list)
        add(k.button(T("Find TVs"), true) { find() })
        h.io {
            val paired = App.core.pairedTvs()
            h.ui {
                list.removeAllViews()
                paired.forEach { tv -> list.addView(k.row(
                    k.grow(k.switch(tv.name, tv.on) { on -> h.io { App.core.setTvOn(tv.id, on) } }),
                    k.link(T("Forget")) { h.io { App.core.forgetTv(tv.id); h.ui { refresh() } } },
                )) }
            }
        }
    }

    private fun find() = h.io {
        val tvs = App.core.findTvs()
        h.ui {
            if (tvs.isEmpty()) Toast.makeText(h.act, T("No TV found on this network."), Toast.LENGTH_LONG).show()
            tvs.forEach { tv -> list.addView(k.button("📺 " + tv.name) { pair(tv) }) }
        }
    }

    /** Pairs [tv] with the code it shows. */
    private fun pair(tv: Tv) {
        val code = k.input("", number = true) {}
        AlertDialog.Builder(h.act).setTitle(T("Code shown on the TV")).setView(code)
            .setPositiveButton(T("Pair")) { _, _ ->
                h.io {
                    val r = App.core.pairTv(tv.address, code.text.toString())
                    val said = when (r) {
                        PairResult.OK -> T("Paired with {name}.", "name" to tv.name)
                        PairResult.WRONG_CODE -> T("That isn't the code on the TV.")
                        PairResult.NEW_CODE -> T("Too many wrong codes: use the new code the TV shows.")
                        PairResult.NOT_SHARING -> T("The TV isn't taking new phones.")
                        PairResult.UNREACHABLE -> T("The TV can't be reached.")
                    }
                    h.ui { Toast.makeText(h.act, said, Toast.LENGTH_LONG).show(); if (r == PairResult.OK) refresh() }
                }
            }.setNegativeButton(T("Cancel"), null).show()
    }
}
