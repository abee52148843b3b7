/*
 * Searches NetEase for songs, fetches their covers in a second request and turns the results into
 * Song values. audio resolves a song id to a playable mp3 URL by following redirects one hop at a
 * time.
 */
package app.sound.core

// Поиск треков и ссылки на аудио NetEase.
object NetEase {
    val headers = mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://music.163.com")

    fun search(q: String, limit: Int): List<Song> {
        // Twice the limit is requested. Paid songs then sort to the end, and the stable sort keeps
        // the original order within each group.
        val r = Http.json(url("https://music.163.com/api/search/get", "s" to q, "type" to 1, "limit" to limit * 2), headers)
        // Платные (fee == 1) уходят в конец списка
        val songs = r.obj("result").optJSONArray("songs").maps().sortedBy { it.optInt("fee") == 1 }.take(limit)
        if (songs.isEmpty()) return emptyList()
        // Обложки отдельным запросом; при ошибке треки остаются без обложек
        val pics: Map<Long, String> = runCatching {
            val det = Http.json(
                url("https://music.163.com/api/song/detail", "ids" to songs.joinToString(",", "[", "]") { it.optLong("id").toString() }),
                headers,
            )
            det.optJSONArray("songs").maps().associate { it.optLong("id") to it.obj("album").str("picUrl") }
        }.getOrDefault(emptyMap())
        return songs.map { s ->
            val cover = pics[s.optLong("id")].orEmpty().secure()
            // The id gets the "ne:" prefix. The duration arrives in milliseconds, so 215634
            // becomes 215.
            Song("ne:${s.optLong("id")}", s.str("name"),
                s.optJSONArray("artists").maps().joinToString(", ") { it.str("name") }, s.obj("album").str("name"),
                (s.optLong("duration") / 1000).toInt(),
                if (cover.isNotEmpty()) "$cover?param=500y500" else "")
        }
    }

    // Прямая ссылка на mp3: редиректы проходятся вручную (не больше 4), подходит только
    // успешный ответ с аудио, иначе песня считается платной.
    fun audio(raw: String): String {
        var cur = "https://music.163.com/song/media/outer/url?id=$raw.mp3"
        // Automatic redirects are switched off so that each hop's status and Content-Type can be
        // checked here.
        val client = Http.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        repeat(4) {
            // The Range header asks for only the first two bytes, because only the headers are
            // needed.
            val r = client.newCall(Http.request(cur, mapOf("User-Agent" to "Mozilla/5.0", "Range" to "bytes=0-1"))).execute()
            try {
                // Location is resolved against the current URL, and return@repeat moves on to the
                // next hop.
                if (r.isRedirect) { cur = r.request.url.resolve(r.header("Location").orEmpty())?.toString().orEmpty().secure(); return@repeat }
                if (r.isSuccessful && r.header("Content-Type")?.startsWith("audio/") == true) return cur
                throw IllegalStateException("На NetEase эта песня платная")
            } finally { r.close() }
        }
        // This is reached when four hops end in redirects without an audio response.
        throw IllegalStateException("На NetEase эта песня платная")
    }
}
