package app.sound.core

import org.json.JSONArray
import org.json.JSONObject

object SoundCloud {
    @Volatile private var clientId = ""

    fun get(path: String, vararg params: Pair<String, Any?>): String {
        val url = if (path.startsWith("http")) path else "https://api-v2.soundcloud.com$path"
        val joiner = if (url.contains('?')) "&" else "?"
        // The second attempt fetches a fresh client id in case the cached one was rejected.
        repeat(2) { attempt ->
            val query = (params.toList() + ("client_id" to id(attempt == 1)))
                .filter { it.second != null }
                .joinToString("&") { "${it.first}=${enc(it.second.toString())}" }
            try {
                return Http.text("$url$joiner$query", mapOf("Referer" to "https://soundcloud.com/"))
            } catch (error: Http.Status) {
                if (attempt == 1 || error.code !in listOf(401, 403)) throw error
            }
        }
        error("SoundCloud не отвечает")
    }

    fun audio(raw: String): Audio {
        val track = JSONObject(get("/tracks/$raw"))
        if (track.str("policy") == "SNIP" || track.str("policy") == "BLOCK") error("На SoundCloud есть только отрывок")
        val variants = maps(track.obj("media").optJSONArray("transcodings"))
            .filter { rank(it) < 9 && !it.optBoolean("snipped") }
            .sortedBy(::rank)
        var failure: Exception = IllegalStateException("Трек защищён DRM или недоступен")
        for (variant in variants.take(3)) try {
            val transcoding = variant.str("url")
            val authorization = track.str("track_authorization").ifEmpty { null }
            val address = JSONObject(get(transcoding, "track_authorization" to authorization)).str("url")
            val mpeg = variant.obj("format").str("mime_type").contains("mpeg")
            if (variant.obj("format").str("protocol") == "progressive") return Audio(address, emptyList(), mpeg)
            val playlist = Http.text(address)
            // Encrypted HLS streams cannot be played from their segments.
            if ("#EXT-X-KEY" in playlist) continue
            val first = Regex("""#EXT-X-MAP:URI="([^"]+)"""").find(playlist)?.groupValues?.get(1)
            val pieces = listOfNotNull(first) + playlist.lines().filter { it.isNotEmpty() && !it.startsWith("#") }
            if (pieces.isNotEmpty()) {
                if (pieces.any { !it.startsWith("https://") }) continue
                return Audio("", pieces.take(900), mpeg)
            }
        } catch (error: Exception) { failure = error }
        throw failure
    }

    fun search(q: String, limit: Int): List<Song> =
        maps(JSONObject(get("/search/tracks", "q" to q, "limit" to minOf(limit + 8, 50))).optJSONArray("collection"))
            .mapNotNull(::song).take(limit)

    fun related(raw: String): List<Song> =
        maps(JSONObject(get("/tracks/$raw/related", "limit" to 40)).optJSONArray("collection")).mapNotNull(::song)

    fun playlist(link: String, limit: Int): Pair<String, List<Song>> {
        val playlist = JSONObject(get("/resolve", "url" to link))
        if (playlist.str("kind") != "playlist") throw IllegalArgumentException("Это не ссылка на плейлист")
        val rough = maps(playlist.optJSONArray("tracks")).take(limit)
        val full = HashMap<Long, JSONObject>()
        // Tracks without a title are only stubs; load their full data in batches.
        rough.filterNot { it.has("title") }.map { it.optLong("id") }.chunked(50).forEach { part ->
            maps(JSONArray(get("/tracks", "ids" to part.joinToString(",")))).forEach { full[it.optLong("id")] = it }
        }
        val name = playlist.str("title").ifEmpty { "SoundCloud" }
        return name to rough.mapNotNull { full[it.optLong("id")] ?: it.takeIf { item -> item.has("title") } }.mapNotNull(::song)
    }

    fun song(e: JSONObject): Song? {
        val protocols = maps(e.obj("media").optJSONArray("transcodings")).map { it.obj("format").str("protocol") }
        if (e.str("policy") == "SNIP" || e.str("policy") == "BLOCK") return null
        if (protocols.none { it == "hls" || it == "progressive" }) return null
        val milliseconds = (e.optLong("full_duration").takeIf { it > 0L } ?: e.optLong("duration")).toInt()
        val seconds = milliseconds / 1000
        if (seconds <= 31) return null
        val artist = e.obj("publisher_metadata").str("artist").ifEmpty { e.obj("user").str("username") }
        val parts = split(e.str("title"), artist)
        val cover = e.str("artwork_url").ifEmpty { e.obj("user").str("avatar_url") }
            .replace("-large.", "-t500x500.")
        return Song("sc:${e.optLong("id")}", parts.first, parts.second, "", seconds, secure(cover))
    }

    // Scrapes the public client id from the site's scripts, caching it until a refresh is requested.
    private fun id(renew: Boolean): String {
        if (clientId.isNotEmpty() && !renew) return clientId
        synchronized(this) {
            if (clientId.isNotEmpty() && !renew) return clientId
            val page = Http.text("https://soundcloud.com/")
            val scripts = Regex("""src="(https://a-v2\.sndcdn\.com/assets/[^"]+\.js)"""")
                .findAll(page).map { it.groupValues[1] }.toList()
            val pattern = Regex("""client_id:"([A-Za-z0-9]{32})"""")
            for (script in scripts.asReversed()) {
                val found = pattern.find(Http.text(script))?.groupValues?.get(1)
                if (found != null) return found.also { clientId = it }
            }
        }
        error("SoundCloud не отдал ключ")
    }

    // Lower is preferred; 9 marks an unusable transcoding.
    private fun rank(variant: JSONObject): Int {
        val format = variant.obj("format")
        val type = format.str("protocol")
        val mime = format.str("mime_type")
        val profile = variant.str("preset")
        return when {
            type == "hls" && "mp4" in mime && "160" in profile -> 0
            type == "progressive" -> 1
            type == "hls" && "mpeg" in mime && "mpegurl" !in mime -> 2
            type == "hls" && "mp4" in mime -> 3
            else -> 9
        }
    }

    class Audio(val url: String, val pieces: List<String>, val mpeg: Boolean)

}
