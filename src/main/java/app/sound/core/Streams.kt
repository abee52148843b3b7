/*
 * Turns an id of the form tag:rest into a time-limited Stream and writes that stream to a file.
 * resolve is the entry point: under a lock for each id it returns a cached Stream, tries the
 * owning cloud through direct, or falls back to substitute, which searches by title and artist.
 * download builds on resolve and save. When saving fails, it drops the cache entry and resolves
 * again with other set, which skips the cache and the direct attempt. Failures are reported
 * through explain as short Russian messages.
 */
package app.sound.core

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

// Resolves track ids to playable links and downloads them. A Stream carries
// the link, the agent to fetch it with, its segments, format flags, the id it
// was resolved from and the moment it stops being trusted.
object Streams {
    /**
     * until is an epoch time in milliseconds. An empty pieces list means url is fetched as one
     * file, otherwise the segments are joined in order.
     */
    class Stream(
        val url: String,
        val agent: String,
        val pieces: List<String>,
        val mpeg: Boolean,
        val webm: Boolean,
        val from: String,
        val until: Long,
    )

    // A low-bitrate stream, kept as a last-resort backup.
    private class Thin(val stream: Stream) : IOException("У этой загрузки плохой звук")

    // Prefer WebM audio when asking YouTube.
    @Volatile var webm = false

    // Resolved streams by id, reused until they expire.
    private val known = ConcurrentHashMap<String, Stream>()
    // One resolution per id at a time.
    private val locks = ConcurrentHashMap<String, Any>()

    // One direct attempt against exactly the cloud that owns this id.
    private fun direct(id: String): Stream {
        // The split uses limit 2, so only the first colon separates the tag. An id without a colon
        // fails here, and resolve turns that into a fallback.
        val (tag, raw) = id.split(':', limit = 2)
        val now = System.currentTimeMillis()
        return when (tag) {
            "yt" -> {
                val s = YouTube.audio(raw, webm)
                // Низкий битрейт — только запасной вариант, если замена не найдётся.
                // Only a positive rate below 80 counts as thin, so a reported 0 passes as normal.
                // Thin streams expire after one hour.
                if (s.kbps in 1..79) {
                    throw Thin(Stream(s.url, s.agent, emptyList(), false, s.webm, id, now + 3600_000))
                }
                // Срок жизни ссылки YouTube указывает в параметре expire.
                val exp = Regex("[?&]expire=(\\d+)").find(s.url)?.groupValues?.get(1)
                    ?.toLong()?.times(1000)
                // Expiry is the URL's expire time minus 10 minutes, at most 3 hours from now. An
                // expire 6 hours ahead gives 3 hours. An expire 20 minutes ahead gives 10 minutes.
                // Without the parameter the expiry is 1 hour.
                Stream(s.url, s.agent, emptyList(), false, s.webm, id,
                    minOf(exp?.let { it - 600_000 } ?: now + 3600_000, now + 3 * 3600_000))
            }
            "ne" -> Stream(NetEase.audio(raw),
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0",
                emptyList(), true, false, id, now + 10 * 60_000)
            "sc" -> {
                val s = SoundCloud.audio(raw)
                Stream(s.url, "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0",
                    s.pieces, s.mpeg, false, id, now + 10 * 60_000)
            }
            else -> throw IllegalStateException("Этот источник больше не поддерживается")
        }
    }

    // Ordered backups from the metadata we hold: the best YouTube match, then
    // SoundCloud results matched strictly, then loosely.
    private fun substitute(id: String, title: String, artist: String, duration: Int): Stream? {
        if (title.isEmpty()) return null
        val main = Match.firstArtist(artist)
        val want = Match.cleanTitle(title).ifEmpty { title }
        val query = "$main $want".trim()
        // The rounds are lambdas, so a round's search runs only when the loop reaches it.
        val rounds: List<() -> List<Song>> = listOf(
            { runCatching { listOfNotNull(Match.best(YouTube.search(query, 8), title, artist, duration)) }.getOrDefault(emptyList()) },
            { cloudSearch(query, title, artist, duration, true) },
            { cloudSearch(query, title, artist, duration, false) },
        )
        val tried = HashSet<String>()
        var left = 3 // не больше трёх попыток на все круги вместе
        for (round in rounds) {
            for (hit in round()) {
                // The original id and ids already tried are skipped. The budget of three is shared
                // across all rounds, and each failed direct call is swallowed.
                if (hit.id == id || !tried.add(hit.id) || left == 0) continue
                left--
                try {
                    return direct(hit.id)
                } catch (e: Exception) {
                }
            }
        }
        return null
    }

    fun resolve(id: String, title: String, artist: String, duration: Int, other: Boolean = false): Stream {
        // Concurrent calls for the same id wait on one lock. The second caller then finds the
        // Stream the first one cached.
        val lock = locks.getOrPut(id) { Any() }
        synchronized(lock) {
            val hit = known[id]
            // other bypasses both the cache and the first direct attempt.
            if (!other && hit != null && hit.until > System.currentTimeMillis()) return hit
            var spare: Stream? = null
            var why: Exception? = null
            if (!other) {
                try {
                    val s = direct(id)
                    known[id] = s
                    return s
                } catch (t: Thin) {
                    spare = t.stream
                } catch (e: Exception) {
                    why = e
                }
            }
            // Прямой путь не сработал или его просили обойти — ищем замену.
            val s = substitute(id, title, artist, duration)
                ?: spare
                ?: if (other) runCatching { direct(id) }.getOrNull() else null
            // A substitute is cached under the original id, so later resolves of that id return
            // the replacement until it expires.
            if (s != null) return s.also { known[id] = it }
            // When other was set, why stays null and the generic message is used.
            throw IOException(explain(why))
        }
    }

    fun forget(id: String) { known.remove(id) }

    fun explain(e: Exception?): String {
        val m = e?.message.orEmpty()
        return when {
            e is UnknownHostException || e is SocketTimeoutException || e is ConnectException ->
                "Нет связи с интернетом"
            "Sign in" in m || "bot" in m || "робот" in m ->
                "YouTube просит подтвердить, что вы не робот. Смените сеть или выключите VPN"
            // Messages containing lowercase Cyrillic letters are shown as they are.
            m.any { it in 'а'..'я' } -> m
            else -> "Трек больше недоступен"
        }
    }

    // Writes one complete audio file to dest, or nothing at all.
    fun save(stream: Stream, dest: File) {
        // The thread id in the name keeps two threads saving to the same dest from sharing one
        // partial file.
        val work = File(dest.path + ".part" + Thread.currentThread().id)
        try {
            work.outputStream().use { out ->
                if (stream.pieces.isEmpty()) {
                    // Whole file, fetched in 2 MiB ranges until the reported total is reached.
                    var at = 0L
                    var total = -1L
                    // total stays -1 until the first response sets it.
                    while (total < 0 || at < total) {
                        val got = Http.client.newCall(Http.request(stream.url,
                            mapOf("User-Agent" to stream.agent, "Range" to "bytes=$at-${at + 2_097_151}"))).execute()
                            .use { r ->
                                if (!r.isSuccessful) throw Http.Status(r.code)
                                val body = r.body ?: throw IOException("Пустой ответ")
                                val n = body.byteStream().copyTo(out)
                                // A 200 means the whole body arrived in one response, so total
                                // equals at and the loop ends. A 5 MiB file served in ranges takes
                                // three requests, the last returning 1 MiB, after which at equals
                                // 5242880, which is the total.
                                if (r.code == 200) total = n
                                else {
                                    total = r.header("Content-Range")?.substringAfter('/')?.toLongOrNull()
                                        ?: throw IOException("Не понял ответ источника")
                                    // An empty range response would otherwise repeat the same
                                    // request forever.
                                    if (n == 0L) throw IOException("Загрузка оборвалась")
                                }
                                n
                            }
                        at += got
                    }
                } else {
                    // Segments are fetched eight at a time in parallel and written in order.
                    for (batch in stream.pieces.chunked(8)) {
                        // invokeAll waits for the whole batch. get rethrows a segment's failure,
                        // which aborts the file.
                        Http.pool.invokeAll(batch.map {
                            Callable { Http.bytes(it) }
                        }).forEach { out.write(it.get()) }
                    }
                }
            }
            // Files under 50,000 bytes are rejected as not being audio.
            if (work.length() < 50_000) throw IOException("Источник не отдал звук")
            if (!work.renameTo(dest)) throw IOException("Не удалось сохранить файл")
        } finally {
            // This runs after a successful rename as well, but by then work no longer names a
            // file.
            work.delete()
        }
    }

    // If saving fails, the cached link is dropped and the track is resolved
    // once more through other sources.
    fun download(id: String, title: String, artist: String, duration: Int, dest: File, other: Boolean = false): Stream {
        var s = resolve(id, title, artist, duration, other)
        try {
            save(s, dest)
        } catch (e: Exception) {
            forget(id)
            // The retry resolves with other set, and a second save failure propagates to the
            // caller.
            s = resolve(id, title, artist, duration, true)
            save(s, dest)
        }
        return s
    }

    // SoundCloud results that can stand in for the track; empty on any failure.
    private fun cloudSearch(query: String, title: String, artist: String, duration: Int, strict: Boolean): List<Song> =
        runCatching { SoundCloud.search(query, 8).filter { Match.standsIn(it, title, artist, duration, strict) } }.getOrDefault(emptyList())

}
