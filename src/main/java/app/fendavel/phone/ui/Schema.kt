package app.fendavel.phone.ui

import app.fendavel.phone.App
import org.json.JSONArray
import org.json.JSONObject

/** The settings schema shipped in assets/schema.json: option lists, fields and their labels. */
object Schema {
    private val root: JSONObject by lazy { JSONObject(App.ctx.assets.open("schema.json").bufferedReader().readText()) }

    fun obj(name: String): JSONObject = root.optJSONObject(name) ?: JSONObject()
    fun list(name: String): List<JSONObject> = root.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
    fun items(name: String) = list(name)
    fun strings(name: String): List<String> = root.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    val readers: JSONObject? get() = root.optJSONObject("readers")

    /** (value, label) pairs of an options array of {"id", "title"} objects. */
    fun options(a: JSONArray?): List<Pair<String, String>> =
        (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map { it.optString("id") to T(it.optString("title")) }

    fun options(name: String) = options(root.optJSONArray(name))

    fun engineName(id: String) = options("engines").firstOrNull { it.first == id }?.second ?: id
}
