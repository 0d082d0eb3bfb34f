package app.fendavel.phone.ps

import java.util.Base64
import org.json.JSONObject

/** A linked PS5: its address, name and the keys that registration gave. */
class PsConsole(
    val host: String,
    val nickname: String,
    val mac: ByteArray,
    rpRegistKey: ByteArray,
    val rpKey: ByteArray,
) {
    val registKey: ByteArray = rpRegistKey

    /** The wake-up credential: the regist key's text read as a hex number, null when it isn't one. */
    val credential: Long? get() = String(registKey).trimEnd('\u0000').toLongOrNull(16)

    fun toJson(): String = JSONObject().put("host", host).put("nickname", nickname)
        .put("mac", b64(mac)).put("regist_key", b64(registKey)).put("rp_key", b64(rpKey)).toString()

    companion object {
        private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
        private fun bytes(s: String) = Base64.getDecoder().decode(s)

        /** Null when the text is not a saved console. */
        fun fromJson(s: String): PsConsole? = try {
            val o = JSONObject(s)
            PsConsole(o.getString("host"), o.optString("nickname"), bytes(o.getString("mac")),
                bytes(o.getString("regist_key")), bytes(o.getString("rp_key")))
        } catch (e: Exception) { null }
    }
}
