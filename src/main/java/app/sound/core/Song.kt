/*
 * A track as the worker hands it to its parent, and the small helpers the other files share:
 * URL building, JSON field access with defaults, http → https, and the "Artist - Title" split.
 * The JSON helpers are values of function-with-receiver types, so both x.str("k") and
 * str(x, "k") call them.
 */
package app.sound.core

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// id is "sc:…", "yt:…" or "ne:…"; duration is in seconds.
data class Song(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Int,
    val cover: String,
) {
    fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("artist", artist)
        .put("album", album).put("duration", duration).put("cover", cover)
}

fun List<Song>.json() = JSONArray(map { it.json() })

fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

// base?k=v&…, values encoded.
fun url(base: String, vararg query: Pair<String, Any>): String =
    base + "?" + query.joinToString("&") { "${it.first}=${enc(it.second.toString())}" }

val secure: String.() -> String = { if (startsWith("http://")) "https://" + substring(7) else this }

val maps: JSONArray?.() -> List<JSONObject> = { this?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty() }

val str: JSONObject.(String) -> String = { optString(it, "") }

val obj: JSONObject.(String) -> JSONObject = { optJSONObject(it) ?: JSONObject() }

// "Artist - Title" gives the artist from the title; otherwise the given artist stays.
fun split(title: String, artist: String): Pair<String, String> {
    val parts = title.split(Regex("\\s+[-–—]\\s+"), limit = 2).map { it.trim() }
    return if (parts.size == 2 && parts.all { it.isNotEmpty() }) parts[1] to parts[0] else title to artist
}
