package app.fendavel.phone.ui

import app.fendavel.phone.core.Core
import org.json.JSONArray
import org.json.JSONObject

/** The core's config as the pages edit it: [c] is changed in place and [touched] sends a key back. */
class Cfg(private val core: Core) {
    val c: JSONObject = JSONObject(core.configJson())

    /** Sends [key]'s current value to the core; a profile's own key sends the profiles holding it. */
    fun touched(key: String) {
        val sent = if (key !in OWN || activeProfile() == null) key else if (locked()) "builtin_profiles" else "profiles"
        core.updateConfig(JSONObject().put(sent, c.opt(sent) ?: JSONObject.NULL).toString())
    }

    /** Where the active profile's read areas, style and look are kept: the profile, or the top without one. */
    fun own(): JSONObject = activeProfile() ?: c

    fun put(key: String, v: Any, quiet: Boolean = false) { c.put(key, v); touched(key) }
    fun bool(key: String, def: Boolean) = c.optBoolean(key, def)
    fun str(key: String, def: String = "") = c.optString(key, def)

    fun areas(): JSONArray = own().optJSONArray("areas") ?: JSONArray().also { own().put("areas", it) }
    fun style(): JSONObject = own().optJSONObject("style") ?: JSONObject().also { own().put("style", it) }

    fun builtins(): List<JSONObject> = objects("builtin_profiles")
    fun profiles(): List<JSONObject> = objects("profiles")
    private fun objects(key: String) = c.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()

    fun activeProfile(): JSONObject? = (builtins() + profiles()).firstOrNull { it.optString("id") == str("profile") }
    fun isBuiltin(p: JSONObject) = builtins().any { it.optString("id") == p.optString("id") }
    /** A built-in profile in use can't be edited. */
    fun locked() = activeProfile()?.let { isBuiltin(it) } ?: false

    fun useProfile(id: String) = put("profile", id)

    fun renameProfile(name: String) { activeProfile()?.takeIf { !isBuiltin(it) }?.put("name", name); touched("profiles") }

    fun copyProfile(p: JSONObject) {
        val copy = clone(p).put("id", "p_" + java.lang.Long.toString(System.currentTimeMillis(), 36))
            .put("name", T("{name} (copy)", "name" to p.optString("name")))
        (c.optJSONArray("profiles") ?: JSONArray().also { c.put("profiles", it) }).put(copy)
        touched("profiles")
        useProfile(copy.optString("id"))
    }

    fun deleteProfile(p: JSONObject) {
        val left = JSONArray()
        profiles().filter { it.optString("id") != p.optString("id") }.forEach { left.put(it) }
        put("profiles", left)
        if (str("profile") == p.optString("id")) useProfile(builtins().firstOrNull()?.optString("id") ?: "")
    }

    fun gameName(id: String) = core.games().firstOrNull { it.id == id }?.name ?: id

    fun coverLook() = own().optBoolean("cover_look", false)
    fun setCoverLook(v: Boolean) { own().put("cover_look", v); touched("cover_look") }
    fun followLook() = own().optBoolean("follow_look", false)
    fun setFollowLook(v: Boolean) { own().put("follow_look", v); touched("follow_look") }

    /** Whether a thing ("area" and its id, say) is shown. */
    fun setShown(kind: String, id: String, on: Boolean) {
        (c.optJSONObject("shown") ?: JSONObject().also { c.put("shown", it) }).put("$kind:$id", on)
        touched("shown")
    }

    private fun area(id: String) = (0 until areas().length()).map { areas().getJSONObject(it) }.firstOrNull { it.optString("id") == id }

    fun fxOf(id: String): JSONObject = area(id)?.let { a -> a.optJSONObject("fx") ?: JSONObject().also { a.put("fx", it) } } ?: JSONObject()

    fun setFx(id: String, key: String, v: Any) { fxOf(id).put(key, v); touched("areas") }

    companion object {
        private val OWN = setOf("areas", "style", "cover_look", "follow_look")

        fun clone(o: JSONObject) = JSONObject(o.toString())

        /** An area's style: the shared one with the area's own values over it. */
        fun styleOf(a: JSONObject, shared: JSONObject): JSONObject {
            val out = clone(shared)
            a.optJSONObject("style")?.let { own -> own.keys().forEach { out.put(it, own.get(it)) } }
            return out
        }
    }
}
