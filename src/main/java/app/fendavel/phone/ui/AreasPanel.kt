/*
 * Builds the read-area settings panel: one shared PreviewView on top and, below it, one card for
 * each listed area, all editing the JSONObjects in cfg.areas() in place. Each edit writes straight
 * into an area's JSON, then calls cfg.touched("areas") and preview.invalidate() so the change is
 * recorded and redrawn. drawList rebuilds every card from scratch whenever the selection or
 * placement changes. Only the selected card shows the full editor; the others show a one-line
 * placement summary. Preview and fields stay in step both ways: preview callbacks reselect or
 * redraw cards, and the numbers map lets a drag rewrite the matching card's position inputs.
 */
package app.fendavel.phone.ui

import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.fendavel.phone.App
import app.fendavel.phone.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Read-area editing. Each area is read separately from every other. The
 * interactive preview on top is where you define each rectangle (drag to
 * move, corner handles to resize); the card below holds the selected area's
 * name, its placement, and where its translation goes.
 */
class AreasPanel(h: Host) : Panel(h) {
    /**
     * Created once and kept for the panel's life; refresh moves it into a fresh rounded frame each
     * time.
     */
    private val preview = PreviewView(k, cfg)
    /**
     * Holds only the area cards, so drawList can empty and refill it without rebuilding the rest
     * of the panel.
     */
    private val list = k.column()
    /**
     * Id of the area whose card is expanded. It stays null until refresh picks the first area.
     */
    private var selected: String? = null
    private var showSample: Boolean = true
    /**
     * Text shown inside the preview boxes while showSample is on.
     */
    private var sample: String = "هذا نص تجريبي لمعاينة شكل الترجمة على الشاشة"
    /** Area ids whose "Text style" section is expanded. */
    private val styleOpen = HashSet<String>()

    /**
     * These callbacks only fire after construction, so drawList's use of numbers, which is
     * declared further down, is already initialised by then.
     */
    init {
        // Tapping a box in the preview selects that area's card below.
        preview.tapped = { id -> selected = id; drawList() }
        // The preview switched an area to Custom; redraw its card.
        preview.madeCustom = { drawList() }
        preview.editAreas = true
        preview.picture = App.reader?.last
    }

    /** Shows the running source's new frame [b]. */
    fun picture(b: android.graphics.Bitmap) { preview.picture = b }

    /**
     * Rebuilds the whole panel on every call. The cards themselves come from drawList, which other
     * handlers also call on their own.
     */
    override fun refresh() {
        view.removeAllViews()
        // When lockNote returns null, nothing is added.
        lockNote()?.let(::add)
        add(k.h3(T("Read areas")))
        add(k.muted(T(
            "Each area is read separately. Position and size are a percentage of the window, so they stay right if the window is resized."
        )))

        // The preview is reused across refreshes, so detach it from its old frame first.
        (preview.parent as? ViewGroup)?.removeView(preview); add(FrameLayout(h.act).apply {
            background = k.round(k.stage, 12, k.line)
            // Together with the BACKGROUND outline provider, this clips the preview to the frame's
            // rounded corners.
            clipToOutline = true
            outlineProvider = ViewOutlineProvider.BACKGROUND
            addView(preview, FrameLayout.LayoutParams(-1, -2))
        }.lp(12))
        // The drag hint is left out while the config is locked.
        if (!cfg.locked()) add(k.muted(T("Drag a box to move it, drag its corners to resize."), true)
            .apply { setPadding(0, k.dp(6), 0, 0) })
        add(k.check(T("Show sample text"), showSample) {
            // Only preview.sample changes here; the panel is not rebuilt.
            showSample = it; preview.sample = if (it) sample else null
        })
        preview.sample = if (showSample) sample else null
        // Text direction comes from the language entry whose code matches target_lang (default
        // "ar"). If no entry matches, it falls back to right-to-left.
        preview.rtl = App.core.languages().firstOrNull { it.code == cfg.str("target_lang", "ar") }?.rtl ?: true
        // An existing selection survives refreshes. Otherwise the first entry of cfg.areas() is
        // chosen; with no areas, selected stays null.
        if (selected == null) selected = cfg.areas().optJSONObject(0)?.optString("id")
        preview.selected = selected

        add(list)
        drawList()

        // Besides being disabled, the button is dimmed to 45% opacity while locked. addArea checks
        // the lock again itself.
        add(k.button(T("＋ Add read area"), true) { addArea() }
            .apply { isEnabled = !cfg.locked(); alpha = if (cfg.locked()) .45f else 1f }
            .lp(14))
    }

    private fun drawList() {
        list.removeAllViews()
        // Each posGrid registers a refresher bound to its own input views. Clearing them with the
        // cards stops a drag from writing into detached fields.
        numbers.clear()
        preview.selected = selected
        val areas = cfg.areas()
        for (i in 0 until areas.length()) {
            // Areas marked "unlisted" get no card but stay in cfg.areas().
            val a = areas.getJSONObject(i).takeIf { !it.optBoolean("unlisted") } ?: continue
            list.addView(areaCard(a))
        }
    }

    /**
     * Sets full width, wrapped height and a top margin in dp, then returns the same view for
     * chaining.
     */
    private fun View.lp(top: Int) =
        apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(top) } }

    /**
     * Every listener in the card captures `a` and mutates that JSONObject directly, so the edits
     * land in cfg.areas() without any copy step.
     */
    private fun areaCard(a: JSONObject): View {
        val locked = cfg.locked()
        val id = a.optString("id")
        val active = id == selected
        val card = k.card(12).apply {
            // The selected card gets the accent colour and a 1.5-wide border.
            background = k.round(k.panel, 14, if (active) k.accentUi else k.line, if (active) 1.5 else 1)
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(12) }
            // Tapping anywhere on the card selects its area.
            setOnClickListener { if (selected != id) { selected = id; drawList() } }
        }

        // Header: enable · name · delete
        val header = k.row(
            k.switch("", a.optBoolean("enabled", true), true) {
                // The flag is stored on the area and also passed to cfg.setShown under "area" and
                // the area id.
                a.put("enabled", it); cfg.setShown("area", id, it); areaCardChanged()
            }.apply { layoutParams = LinearLayout.LayoutParams(k.dp(52), -2) },
            k.grow(if (locked) k.text(a.optString("name"), k.base, k.text, k.bold)
            else k.input(a.optString("name")) { a.put("name", it); areaCardChanged() }),
            spacing = 6
        )
        if (!locked) header.addView(
            k.iconButton(R.drawable.ic_trash, T("Delete")) {
                k.ask(T("Delete the read area \"{name}\"?", "name" to a.optString("name")), T("Delete")) {
                    val arr = JSONArray()
                    val old = cfg.areas()
                    // Matching is by identity (!==), so only this exact JSONObject is dropped,
                    // even if another entry has equal content. A new array then replaces "areas"
                    // in the active profile.
                    for (j in 0 until old.length()) if (old.getJSONObject(j) !== a) arr.put(old[j])
                    cfg.own().put("areas", arr)
                    cfg.touched("areas")
                    // selected still holds the removed id, so after a delete no card is expanded
                    // until another is picked.
                    drawList(); preview.invalidate()
                }
            }.apply { (layoutParams as LinearLayout.LayoutParams).marginStart = k.dp(8) }
        )
        card.addView(header)

        if (!active) {
            // Not the selected area: only say where its translation goes.
            card.addView(k.muted(T(
                "Translation: {where}",
                "where" to (Schema.options("placements").firstOrNull { it.first == a.optString("placement") }?.second ?: "")
            ), true).apply { setPadding(0, k.dp(6), 0, 0) })
            return card
        }

        // ── everything below edits THIS area, and this one only ──
        val ctl = ArrayList<View>()
        // This local add shadows the panel's add and puts views on the card. Only views passed
        // through it are collected in ctl and disabled when locked.
        fun add(v: View): View { ctl.add(v); card.addView(v); return v }

        // Placement; Custom gives the translation its own rectangle.
        add(k.field(T("Translation"), k.select(
            Schema.options("placements").map { it.first to T("Translation: {where}", "where" to it.second) },
            a.optString("placement", "over")
        ) {
            // "custom" goes through toCustom so a translation region exists; any other value is
            // simply stored.
            if (it == "custom") toCustom(a) else a.put("placement", it)
            areaCardChanged()
            drawList()   // Custom's rectangle is edited from this card
        }))

        // Font override for this area; the default option names the resolved main font.
        val styleBase = Cfg.styleOf(a, cfg.style())
        val resolvedFont = styleBase.optString("font_family")
        add(k.field(T("Font"), k.select(
            Fonts.options(T("Main font ({font})", "font" to resolvedFont)), a.optString("font_family"),
            T("Font"), { Fonts.face(k, it) }
        ) { a.put("font_family", it); areaCardChanged() }))
        // background — this area only
        add(k.field(T("Background"), k.select(
            Schema.options("backgrounds"), a.optString("background")
        ) { a.put("background", it); areaCardChanged() }))
        // Reader choice for this area, when there is one to make.
        readerField(k, cfg, listOf("area:$id"))?.let(card::addView)
        // Read only text centred in the picture, such as subtitles.
        add(k.check(T("Only text centred in the picture (subtitles)"), a.optBoolean("centered_only")) {
            a.put("centered_only", it); areaCardChanged()
        })

        // While the area follows the game's text size this slider fine-tunes
        // it; otherwise it sets the area's text size.
        val follows = a.optBoolean("match_size", true)
        // The range is 0.5–2 in steps of 0.05, shown as a percentage, e.g. 1.25 → "125%". It is
        // stored rounded to two decimals, e.g. 1.234 → round(123.4) = 123 → 1.23.
        val sizeField = k.field(
            if (follows) T("Fine-tune") else T("Text size"),
            k.slider(0.5f, 2f, 0.05f, a.optDouble("font_scale", 1.0).toFloat(),
                { "${Math.round(it * 100)}%" }) { a.put("font_scale", Math.round(it * 100) / 100.0); areaCardChanged() }
        )
        add(sizeField)
        // Relabels the slider when "Match the game's text size" flips.
        val syncLabel: () -> Unit = { (sizeField.getChildAt(0) as? TextView)?.text =
            if (a.optBoolean("match_size", true)) T("Fine-tune") else T("Text size") }

        // Text style is folded away unless opened.
        val styleOpened = id in styleOpen
        val head = k.row(
            k.icon(R.drawable.ic_chevron, k.muted, 14).apply { rotation = if (styleOpened) 90f else 0f },
            k.text(T("Text style"), k.base - .5f, k.text, k.bold),
            spacing = 6
        ).apply { setPadding(0, k.dp(12), 0, k.dp(4)); setOnClickListener {
            if (styleOpened) styleOpen.remove(id) else styleOpen.add(id); drawList() } }
        card.addView(head)
        if (styleOpened) styleForm(a, card, ctl, syncLabel)

        // Where on screen this area is read.
        card.addView(k.label(T("Read area")).apply { setPadding(0, k.dp(14), 0, 0) })
        // Because keys start with "x", this grid also registers the drag refresher for this area.
        add(posGrid(a, listOf("x", "y", "w", "h")))

        // Custom: the translation gets its own rectangle and alignment.
        if (a.optString("placement") == "custom") {
            card.addView(k.label(T("Translation region")).apply { setPadding(0, k.dp(14), 0, 0) })
            // The translation region's grid registers no refresher, since its first key is not
            // "x".
            add(posGrid(a, listOf("out_x", "out_y", "out_w", "out_h")))
            // Vertical and horizontal alignment inside the translation region.
            add(k.row(
                k.grow(k.select(Schema.options("valign"), a.optString("out_valign", "bottom")) {
                    a.put("out_valign", it); areaCardChanged() }),
                k.grow(k.select(Schema.options("halign"), a.optString("out_halign", "center")) {
                    a.put("out_halign", it); areaCardChanged() })
            ).lp(8))
        } else {
            add(k.field(T("Text sits"), k.select(
                Schema.options("text_pos"), a.optString("text_pos")
            ) { a.put("text_pos", it); areaCardChanged() }))
        }

        // This runs after every control is built, so all of ctl is covered.
        if (locked) ctl.forEach { disable(it) }
        fxForm(id, card)
        return card
    }

    private fun areaCardChanged() { cfg.touched("areas"); preview.invalidate() }

    /** How this area's translation is shown. A field that does nothing under
     *  the current look is greyed out, with its note saying why. */
    private fun fxForm(id: String, card: LinearLayout) {
        // Values are read from the area's fx object; writes go through cfg.setFx keyed by area id.
        val fx = cfg.fxOf(id)
        val cover = cfg.coverLook()
        card.addView(k.label(T("Showing the translation")).apply { setPadding(0, k.dp(14), 0, 0) })
        for (it in Schema.items("fx")) {
            // "cover" fields apply only when coverLook is true and "above" fields only when it is
            // false; every other look is always live.
            val live = when (it.optString("look")) {
                "cover" -> cover
                "above" -> cover.not()
                else -> true
            }
            // Inside the getter lambda, `it` is the key the row asks for, not the schema item.
            val row = item(k, it, { fx.opt(it) }) { key, v -> cfg.setFx(id, key, v); preview.invalidate() }
            if (!live) disable(row)
            card.addView(row)
            // Say why it is greyed out.
            if (!live) it.optString("off_note").takeIf(String::isNotEmpty)
                ?.let { card.addView(k.muted(T(it), true)) }
        }
    }

    /** The four fields that edit a rectangle as percentages of the screen.
     *  The same rectangle is dragged in the preview above. */
    private fun posGrid(a: JSONObject, keys: List<String>): View {
        // Labels are indexed by field position, so any schema list must have at least four
        // entries.
        val labels = Schema.strings("pos_labels").ifEmpty { listOf("Left %", "Top %", "Width %", "Height %") }
        return k.row(spacing = 6).apply {
            val inputs = keys.mapIndexed { i, it ->
                val box = k.input("%.1f".format(Locale.ROOT, a.optDouble(it) * 100.0), number = true, center = true) {}
                // Committed when the field loses focus; sizes keep a small minimum.
                box.setOnFocusChangeListener { _, has ->
                    if (!has) {
                        // Text that is not a number is ignored and left in the field as typed.
                        val v = box.text.toString().toDoubleOrNull() ?: return@setOnFocusChangeListener
                        // Sizes (i ≥ 2) are clamped to 0.02–1 and positions to 0–0.98, leaving
                        // room for the smallest size, then rounded to four decimals. Typing 1 as
                        // width gives 0.01, raised to 0.02; 33.333 gives 0.33333 → 0.3333.
                        a.put(it, Math.round(
                            (v / 100.0).coerceIn(if (i >= 2) 0.02 else 0.0, if (i >= 2) 1.0 else 0.98) * 10000.0
                        ) / 10000.0)
                        // A rectangle that no longer fits on screen gives up size, not position.
                        if (a.optDouble(keys[0]) + a.optDouble(keys[2]) > 1) a.put(keys[2], 1 - a.optDouble(keys[0]))
                        if (a.optDouble(keys[1]) + a.optDouble(keys[3]) > 1) a.put(keys[3], 1 - a.optDouble(keys[1]))
                        cfg.touched("areas"); preview.invalidate()
                    }
                }
                addView(k.grow(k.column(
                    k.text(T(labels[i]), k.base - 3f, k.muted, k.bold).apply { setPadding(0, 0, 0, k.dp(3)) },
                    box
                )))
                // The mapped list keeps the boxes so the refresher can reach them by index.
                box
            }
            // Dragging the read area in the preview refreshes these numbers.
            if (keys[0] == "x") numbers[a.optString("id")] = {
                keys.forEachIndexed { i, key -> inputs[i].setText("%.1f".format(Locale.ROOT, a.optDouble(key) * 100.0)) }
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = k.dp(6) }
        }
    }
    /** Refreshes an area's position fields after a drag, by area id. */
    private val numbers = HashMap<String, () -> Unit>()
    // init: route an on-screen move into the area's own numbers.
    init { preview.moved = { a: JSONObject -> cfg.touched("areas"); numbers[a.optString("id")]?.invoke() } }

    /** One area's own text style. Controls show the style resolved against
     *  the shared one; the first edit copies the shared style into the area. */
    private fun styleForm(a: JSONObject, card: LinearLayout, ctl: ArrayList<View>, sizeLabel: () -> Unit) {
        val shared = cfg.style()
        // Controls display resolved values, so an area without its own style shows the shared
        // settings.
        val resolved = Cfg.styleOf(a, shared)
        // "Match the game's text size" sits just before the font size field.
        var matchRow: SwitchRow? = null
        Schema.items("style").forEach {
            if (it.optString("key") == "font_size") {
                // The match-size check is inserted just before the font_size row. Its changes
                // save, redraw and relabel the size slider directly, outside styleSet.
                val match = k.check(T("Match the game's text size"), a.optBoolean("match_size", true)) {
                    a.put("match_size", it); cfg.touched("areas"); preview.invalidate(); sizeLabel() }
                matchRow = match
                ctl += match
                card.addView(match)
            }
            // Missing keys and JSON nulls both come back as null, so controls never receive
            // JSONObject.NULL.
            val row = item(k, it, { st ->
                if (resolved.has(st) && !resolved.isNull(st)) resolved.opt(st) else null
            }) { st, v ->
                // Picking a font size stops following the game's size.
                if (st == "font_size" && a.optBoolean("match_size", true)) {
                    // matchRow is assigned before the font_size row exists, so it is set here
                    // whenever the schema has a font_size item.
                    a.put("match_size", false); matchRow?.set(false); sizeLabel() }
                styleSet(a, st, v)
            }
            ctl += row
            card.addView(row)
        }
        // Reset is offered only when the area holds its own style object.
        if (a.has("style") && !a.isNull("style")) {
            val reset = k.button(T("Reset to defaults")) {
                // A JSON null style makes styleSet copy the shared style again on the next edit.
                a.put("style", JSONObject.NULL); cfg.touched("areas")
                drawList(); preview.invalidate()
            }.lp(10)
            ctl += reset
            card.addView(reset)
        }
    }

    @Throws(JSONException::class)
    private fun styleSet(a: JSONObject, key: String, v: Any) {
        // The first edit copies the whole shared style into the area, so the area then holds every
        // shared value plus this change.
        if (!a.has("style") || a.isNull("style")) a.put("style", Cfg.clone(cfg.style()))
        val st = a.getJSONObject("style")
        st.put(key, v)
        cfg.touched("areas"); preview.invalidate()
    }

    /** Switch an area to Custom placement. Without a translation region yet,
     *  one starts just above the read area, as wide as it. */
    @Throws(JSONException::class)
    private fun toCustom(a: JSONObject) {
        a.put("placement", "custom")
        // A region is seeded only when there is no positive out_w; an existing region is kept. For
        // example, y = 0.10 gives out_y = max(−0.05, 0) = 0.0, with height 0.15.
        if (!a.has("out_w") || a.optDouble("out_w") <= 0) {
            a.put("out_x", a.optDouble("x")).put("out_y", (a.optDouble("y") - 0.15).coerceAtLeast(0.0))
                .put("out_w", a.optDouble("w")).put("out_h", 0.15)
                .put("out_valign", "bottom").put("out_halign", "center")
        }
    }

    private fun addArea() {
        if (cfg.locked()) return
        // The id is the current time in milliseconds written in base 36.
        val id = "area_" + java.lang.Long.toString(System.currentTimeMillis(), 36)
        // The name's number is the count before this put, plus one: with two areas, the new one
        // gets n = 3.
        cfg.areas().put(JSONObject()
            .put("id", id)
            .put("name", T("Area {n}", "n" to cfg.areas().length() + 1))
            .put("enabled", true)
            .put("x", .35).put("y", .40).put("w", .30).put("h", .12)
            .put("placement", "above")
            .put("font_scale", 1)
            .put("font_family", "")
            .put("out_x", .35).put("out_y", .25).put("out_w", .30).put("out_h", .15)
            .put("out_valign", "bottom").put("out_halign", "center"))
        // The new area becomes selected, so drawList opens its card.
        selected = id
        cfg.touched("areas")
        drawList(); preview.invalidate()
    }
}
