/*
 * Rebuilds the translator settings page on each refresh, and choosing a language or a service
 * rerenders it so the key field and the choices match the new setting.
 */
package app.fendavel.phone.ui

import app.fendavel.phone.App
import app.fendavel.phone.core.Service

/** Settings: the language, the translation service, and the subtitle account. */
class TranslatorPanel(h: Host) : Panel(h) {
    override fun refresh() {
        view.removeAllViews()
        add(k.h3(T("Translator")))
        add(k.field(T("Language"), k.select(App.core.languages().map { it.code to it.name }, cfg.str("target_lang", "ar")) {
            cfg.put("target_lang", it); h.rerender()
        }))
        val (service, key) = App.core.service()
        // A newly chosen service is given the key stored under its keyName in the core's config
        // JSON, so each service keeps its own key. A service with no keyName gets an empty key,
        // and an id that matches no Service entry changes nothing.
        add(k.field(T("Service"), k.select(Schema.options("engines"), service.engine) { id ->
            Service.entries.firstOrNull { it.engine == id }?.let { s ->
                App.core.setService(s, s.keyName?.let { org.json.JSONObject(App.core.configJson()).optString(it) } ?: "")
            }; h.rerender()
        }))
        service.keyName?.let { add(k.field(T("Key"), k.input(key) { v -> App.core.setService(service, v) })) }
        GamaloopUi.servicePart(this, ::add)
    }
}
