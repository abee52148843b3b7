/*
 * Routes API request paths for a music app to handlers that query track, artist, lyrics and cover
 * services, and returns every answer as a JSON string. get splits the path from its query, picks a
 * handler by path, and most handlers wrap their work in cached. cached checks an in-memory map,
 * then a file named by SHA-1 under store, and only then calls the producer, whose Boolean decides
 * whether the result is kept. Fan-out to many lookups runs on the six-thread workers pool through
 * parallel. The two-thread ahead pool runs fire-and-forget stream resolution for prepare requests
 * and top search hits.
 */
package app.sound.core

import java.io.File
import java.io.IOException
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

// Маршрутизация API, файловый и in-memory кеш, параллелизм.
object Api {

    // Каталог файлового кеша; без него кешируем только в памяти.
    @Volatile var store: File? = null

    // Пути, которые обслуживает Api.get; «/» на конце означает префикс.
    private val own = listOf(
        "/api/search", "/api/related", "/api/artist/tracks", "/api/artists/",
        "/api/releases", "/api/cover", "/api/lyrics", "/api/import/list",
        "/api/prepare/",
    )

    /**
     * Only the part before '?' is compared. Entries ending in "/" match as prefixes, so
     * "/api/prepare/abc" and "/api/artists/similar" are accepted, while every other entry must
     * match exactly.
     */
    fun handles(path: String): Boolean {
        val p = path.substringBefore('?')
        // /api/lyrics с флагом ?own=1 — не наш запрос
        if (p == "/api/lyrics" && path.contains(Regex("[?&]own=1"))) return false
        return own.any { o -> if (o.endsWith("/")) p.startsWith(o) else p == o }
    }

    // ─── файловый + in-memory кеш ───

    private val memory = ConcurrentHashMap<String, Pair<Long, String>>()
    /**
     * Returns null when store is unset, so cached works from memory alone. Otherwise it creates
     * the directory on every call and names the file with the 40-hex-digit SHA-1 of the key, so
     * keys containing slashes or quotes still map to a flat file name.
     */
    private fun file(key: String): File? = store?.let { d ->
        d.mkdirs()
        File(d,
            MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
                .joinToString("") { "%02x".format(it) }
        )
    }

    /**
     * ttl is in seconds. Each tier counts only while its timestamp is newer than now minus ttl, so
     * ttl 900 accepts entries younger than 15 minutes. A memory hit wins, and a disk hit is
     * returned without being copied back into memory. If produce throws, the exception propagates
     * and nothing is stored.
     */
    private fun cached(key: String, ttl: Long, produce: () -> Pair<String, Boolean>): String {
        val cutoff = System.currentTimeMillis() - ttl * 1000
        memory[key]?.let { if (it.first > cutoff) return it.second }
        val f = file(key)
        if (f != null && f.exists() && f.lastModified() > cutoff) {
            return f.readText()
        }
        val (value, keep) = produce()
        if (keep) {
            // Past 400 entries the whole map is dropped instead of evicting single keys; later
            // requests refill it from disk or from producers.
            if (memory.size > 400) memory.clear()   // кап, чтобы память не разбухала
            memory[key] = System.currentTimeMillis() to value
            // A failed disk write is ignored; the value is still returned and kept in memory.
            runCatching { f?.writeText(value) }
        }
        return value
    }

    // ─── параллелизм: запросы к источникам идут разом ───

    private val workers = Executors.newFixedThreadPool(6)
    /**
     * Background pre-resolution gets its own pool, so it never takes threads that parallel is
     * waiting on.
     */
    private val ahead = Executors.newFixedThreadPool(2)
    /**
     * invokeAll blocks until every task ends and returns futures in input order, so results line
     * up index for index with the input. A task that threw becomes null at its position instead of
     * failing the whole batch.
     */
    private fun <T, R> List<T>.parallel(work: (T) -> R): List<R?> =
        workers.invokeAll(map { item -> Callable { work(item) } })
            .map { runCatching { it.get() }.getOrNull() }

    // ─── маршруты ───

    fun get(path: String): String {
        val p = path.substringBefore('?')
        // Pieces without '=' are dropped, and only values are URL-decoded. A repeated key keeps
        // its last value, because associate overwrites earlier ones.
        val q = path.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // каждый параметр обрезаем до 200 символов
        fun param(name: String) = q[name].orEmpty().take(200)

        // Any path not listed below throws IllegalArgumentException; handles tells callers which
        // paths are accepted.
        return when {
            p == "/api/search" -> {
                // param already caps the query at 200 characters; after trimming it is cut again
                // to 120.
                val text = param("q").trim().take(120)
                val src  = param("source")
                val n    = param("limit").toIntOrNull() ?: 20
                search(text, src, n)
            }
            // The track id is the last path segment, decoded separately because the query decoding
            // only covers parameters.
            p.startsWith("/api/prepare/") -> {
                // Предзагрузка: заранее резолвим поток в фоне, отвечаем сразу.
                val track = URLDecoder.decode(p.substringAfterLast('/'), "UTF-8")
                // The reply does not wait for this. runCatching swallows resolve errors, so the
                // client always receives ok true.
                ahead.execute { runCatching {
                    Streams.resolve(track, param("title"), param("artist"),
                        param("duration").toDoubleOrNull()?.toInt() ?: 0)
                }}
                """{"ok":true}"""
            }
            p == "/api/related" ->
                related(param("id"), param("title"), param("artist"))
            // artistTracks returns a JSONArray, so this branch serializes it itself.
            p == "/api/artist/tracks" -> artistTracks(param("name").trim().take(80)).toString()
            p == "/api/artists/suggested" -> suggested()
            // Artist search is not cached; every call goes to Deezer and each hit is reduced by
            // card.
            p == "/api/artists/search" ->
                JSONArray(deezer("/search/artist", "q" to param("q"), "limit" to 18)
                    .map(::card)).toString()
            p == "/api/artists/related" ->
                relatedArtists(param("id").toLongOrNull() ?: 0, param("name"))
            p == "/api/artists/similar" ->
                similar(param("name").trim().take(120), param("limit").toIntOrNull() ?: 12)
            p == "/api/releases" ->
                releases(param("name").trim().take(80), (param("days").toIntOrNull() ?: 60).coerceIn(7, 180))
            p == "/api/cover" -> cover(param("title"), param("artist"))
            // url bypasses param's 200-character cap; importList trims it to 300 instead.
            p == "/api/import/list" -> importList(q["url"].orEmpty())
            p == "/api/lyrics" -> run {
                val title = param("title"); val artist = param("artist")
                val duration = param("duration").toDoubleOrNull()?.toInt() ?: 0
                // Duration is truncated before it enters the lowercased key, so 215.9 and 215.2
                // seconds share the entry "…|215".
                val key = "ly1:$artist|$title|$duration".lowercase()
                // The second value from Lyrics.find decides whether the result is kept for 30
                // days.
                cached(key, 30L * 24 * 3600) { val (answer, found) = Lyrics.find(title, artist, duration); answer.toString() to found }
            }
            else -> throw IllegalArgumentException("Неизвестный запрос")
        }
    }

    private fun search(q: String, source: String, limit: Int): String {
        // An empty query returns early, before the cache is checked.
        if (q.isEmpty()) return "[]"
        val n = limit.coerceIn(1, 30)
        // The key uses the clamped limit, so requests for 30 and for 50 share one entry.
        return cached("search:$source:${q.lowercase()}:$n", 15 * 60) {
            val songs = try {
                when (source) {
                    "soundcloud" -> SoundCloud.search(q, n)
                    "youtube"    -> YouTube.search(q, n)
                    "netease"    -> NetEase.search(q, n)
                    else         -> emptyList()   // без source поиск не делаем (per-source)
                }
            } catch (e: Exception) {
                // Provider errors are rethrown as IOException carrying Streams.explain's text. The
                // one message saying the track is no longer available is replaced by a generic
                // search-failed text.
                throw IOException(Streams.explain(e).takeIf { it != "Трек больше недоступен" } ?: "Поиск не удался")
            }

            // On a cache miss, the first two hits are resolved in the background on ahead, so a
            // top result is more likely to have its stream prepared.
            songs.take(2).forEach { s ->
                ahead.execute { runCatching { Streams.resolve(s.id, s.title, s.artist, s.duration) } }
            }
            // Empty result lists are not cached, so a search with no hits is retried next time.
            songs.json().toString() to songs.isNotEmpty()
        }
    }

    /**
     * The key holds the id, or artist and title when there is no id.
     */
    private fun related(id: String, title: String, artist: String): String =
        cached("rel:" + id.ifEmpty { "$artist $title".trim() }, 7L * 24 * 3600) {
            // For "sc:" ids the part after the prefix is used. Otherwise SoundCloud is searched
            // for "artist title", and its first hit's id minus its first three characters becomes
            // the base.
            var base = if (id.startsWith("sc:")) id.substring(3) else ""
            if (base.isEmpty() && title.isNotEmpty())
                base = SoundCloud.search("$artist $title".trim().take(120), 1).firstOrNull()
                    ?.id?.substring(3).orEmpty()
            // Only a non-empty, all-digit base is sent to SoundCloud.related; any other value
            // yields an empty, uncached result.
            val songs = if (base.isNotEmpty() && base.all(Char::isDigit))
                SoundCloud.related(base).filter(Match::listenable) else emptyList()
            songs.json().toString() to songs.isNotEmpty()
        }

    // Треки: SoundCloud автора — даёт sc:-id, по которым работает related.
    private fun artistTracks(name: String): JSONArray {
        if (name.isEmpty()) return JSONArray()
        return JSONArray(cached("artist:${name.lowercase()}", 15 * 60) {
            val candidates = SoundCloud.search(name, 40)
            // From 40 candidates, tracks whose artist scores at least 0.8 against the name are
            // kept first.
            val mine = candidates.filter { Match.like(name, it.artist) >= 0.8 && Match.listenable(it) }
                .toMutableList()
            // With fewer than three kept, up to six more are added whose title contains the name,
            // case-insensitively, skipping tracks already kept.
            if (mine.size < 3) mine.addAll(candidates.filter {
                it !in mine && it.title.lowercase().contains(name.lowercase()) && Match.listenable(it)
            }.take(6))
            // distinctBy keeps the first track per normalized clean title, so artist matches win
            // over title-only additions. The list is then capped at 25.
            val tracks = mine.distinctBy { Match.norm(Match.cleanTitle(it.title)) }.take(25)
            tracks.json().toString() to tracks.isNotEmpty()
        })
    }

    // ─── артисты (Deezer) ───

    private fun deezer(path: String, vararg query: Pair<String, Any>): List<JSONObject> =
        Http.json(if (query.isEmpty()) "https://api.deezer.com$path"
                  else url("https://api.deezer.com$path", *query)).optJSONArray("data").maps()

    /**
     * picture falls back to picture_medium when picture_big is empty.
     */
    private fun card(a: JSONObject) = JSONObject()
        .put("id", a.optLong("id")).put("name", a.str("name"))
        .put("picture", a.str("picture_big").ifEmpty { a.str("picture_medium") })

    // Фиксированный список популярных артистов. Результат кешируется, только если
    // нашлось больше 80% списка: следующий заход допробует тех, кто не вышел.
    private val popular = listOf(
        "Скриптонит", "Макс Корж", "Miyagi", "ANNA ASTI", "Кино", "Баста", "MACAN",
        "INSTASAMKA", "Three Days Rain", "Pharaoh", "Платина", "kizaru", "OG Buda",
        "Элджей", "Моргенштерн", "Zivert", "Jah Khalib", "Ирина Кайратовна",
        "Ninety One", "Dimash Qudaibergen", "Король и Шут", "Сплин",
        "The Weeknd", "Billie Eilish", "Drake", "Taylor Swift", "Eminem", "Travis Scott",
        "Kendrick Lamar", "Dua Lipa", "Ariana Grande", "Imagine Dragons", "Linkin Park",
        "Arctic Monkeys", "Daft Punk", "Lana Del Rey", "Playboi Carti", "Metro Boomin",
        "Coldplay", "BTS", "BLACKPINK", "Stray Kids", "David Guetta", "Calvin Harris",
        "Kordhell", "Hans Zimmer", "Metallica", "Nirvana",
    )

    private fun suggested(): String = cached("artists:suggested", 30 * 24 * 3600L) {
        // All 48 names are looked up at once, six at a time. Each gives its top artist hit, and
        // failed lookups and duplicate ids are dropped.
        val found = popular.parallel { name ->
            deezer("/search/artist", "q" to name, "limit" to 1).firstOrNull()?.let(::card)
        }.filterNotNull().distinctBy { it.optLong("id") }
        // With 48 names the threshold is 38.4, so at least 39 distinct cards are needed before the
        // list is kept for 30 days.
        JSONArray(found).toString() to (found.size > popular.size * 0.8)
    }

    /**
     * Any failure returns "[]" uncached. The key holds both id and name, so a lookup by id and a
     * lookup by name are cached separately.
     */
    private fun relatedArtists(id: Long, name: String): String = runCatching {
        cached("kin:$id:${name.lowercase().take(80)}", 30 * 24 * 3600L) {
            // A positive id is used directly. Otherwise the top search hit's id is used, or 0 when
            // there is none, which gives an empty, uncached list.
            val aid = id.takeIf { it > 0 }
                ?: deezer("/search/artist", "q" to name, "limit" to 1).firstOrNull()?.optLong("id")
                ?: 0L
            val found = if (aid > 0)
                deezer("/artist/$aid/related", "limit" to 12).map(::card) else emptyList()
            JSONArray(found).toString() to found.isNotEmpty()
        }
    }.getOrDefault("[]")

    // ─── «похожие группы» (ListenBrainz + MusicBrainz) ───
    // MusicBrainz допускает не больше запроса в секунду — выдерживаем паузу явно.
    private val lb = mapOf("User-Agent" to "Soundyou/1.0 (personal music app)")
    /**
     * Time the last MusicBrainz call finished. It is read and written only inside the synchronized
     * musicBrainzId.
     */
    private var lastMusicBrainz = 0L

    @Synchronized
    private fun musicBrainzId(name: String): String? {
        val gap = 1100 - (System.currentTimeMillis() - lastMusicBrainz)
        if (gap > 0) Thread.sleep(gap)
        val found = try {
            Http.json(url("https://musicbrainz.org/ws/2/artist/",
                "query" to "artist:\"$name\"", "fmt" to "json", "limit" to 5), lb).optJSONArray("artists").maps()
        } finally { lastMusicBrainz = System.currentTimeMillis() }   // считаем и неудачу, иначе ретрай влетит без паузы
        // Only hits scoring 90 or more count. An exact case-insensitive name match is preferred,
        // then the first qualifying hit; null when none qualifies.
        return found.filter { it.optInt("score") >= 90 }
            .let { list -> list.firstOrNull { it.str("name").equals(name, true) } ?: list.firstOrNull() }
            ?.str("id")
    }

    private fun similar(name: String, limit: Int): String {
        if (name.isEmpty()) return "[]"
        return runCatching {
            val all = JSONArray(cached("lbsim:${name.lowercase()}", 30L * 24 * 3600) {
                val mbid = musicBrainzId(name)
                    ?: return@cached "[]" to true     // артиста нет в MusicBrainz — это кешируемое «ничего», не сбой
                val found = Http.text(url("https://labs.api.listenbrainz.org/similar-artists/json",
                    "artist_mbids" to mbid,
                    "algorithm" to "session_based_days_9000_session_300_" +
                        "contribution_5_threshold_15_limit_50_skip_30"), lb)
                // Rows with an empty name are dropped before scoring.
                val rows = JSONArray(found).maps().filter { it.str("name").isNotEmpty() }
                // нормируем на лучший score
                val top = rows.maxOfOrNull { it.optDouble("score", 0.0) }?.takeIf { it > 0 } ?: 1.0
                // Up to 40 rows are cached, scaled to the best score and rounded to three
                // decimals; scores 50 and 20 with top 50 give 1.0 and 0.4.
                JSONArray(rows.take(40).map {
                    JSONObject().put("name", it.str("name"))
                        .put("score", Math.round(it.optDouble("score", 0.0) / top * 1000) / 1000.0)
                }).toString() to true
            })
            // limit is applied after the cache, so different limits share one entry; it is clamped
            // to 1..40.
            JSONArray(all.maps().take(limit.coerceIn(1, 40))).toString()
        }.getOrDefault("[]")
    }

    // Один трек по названию/артисту: провайдеры по очереди, первый подходящий.
    fun match(title: String, artist: String, duration: Int): Song? {
        // The query uses the first artist and the cleaned title, falling back to the raw title
        // when cleaning leaves nothing.
        val a = Match.firstArtist(artist)
        val q = "$a ${Match.cleanTitle(title).ifEmpty { title }}"
        // Providers are tried in order with eight candidates each. The first non-null Match.best
        // returns, and a provider that throws is skipped.
        for (provider in listOf<(String, Int) -> List<Song>>(
            SoundCloud::search, YouTube::search, NetEase::search,
        )) {
            runCatching { Match.best(provider(q, 8), title, artist, duration) }
                .getOrNull()?.let { return it }
        }
        return null
    }

    // ─── новое (свежие релизы артиста) ───

    private fun releases(name: String, days: Int): String {
        if (name.isEmpty()) return "[]"
        return runCatching {
            // days is part of the key, so each window is cached separately for 12 hours.
            cached("new:$days:${name.lowercase()}", 12 * 3600L) {
                // Among the first three artist hits, the first scoring at least 0.85 against the
                // name is taken. Without one, an empty array is cached.
                val found = deezer("/search/artist", "q" to name, "limit" to 3)
                    .firstOrNull { Match.like(name, it.str("name")) >= 0.85 }
                if (found == null) return@cached "[]" to true
            // The cutoff is a UTC "yyyy-MM-dd" string, compared with release_date as text; this
            // orders like dates for values in that format.
            val since = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(System.currentTimeMillis() - days * 86_400_000L))
            val albums = deezer("/artist/${found.optLong("id")}/albums", "limit" to 100)
                .filter { it.str("release_date") >= since }
                .sortedByDescending { it.str("release_date") }
            // 3 альбома × 2 трека, не больше 5 подборов параллельно.
            val wanted = albums.take(3).flatMap { alb ->
                deezer("/album/${alb.optLong("id")}/tracks", "limit" to 3)
                    .take(2).map { alb.str("release_date") to it }
            }.take(5)
            // match runs on workers for at most five tracks. Results are deduplicated by song id,
            // and each carries its album's release date.
            val out = wanted.parallel { (date, trk) ->
                match(trk.str("title"), found.str("name"), trk.optInt("duration"))
                    ?.let { it.id to it.json().put("released", date) }
            }.filterNotNull().distinctBy { it.first }
            // Kept even when empty, since an artist with no recent releases is a valid answer.
            JSONArray(out.map { it.second }).toString() to true
        }
        }.getOrDefault("[]")
    }

    // Обложка по названию и артисту. Два источника: iTunes Search → Deezer.
    // Кеш 30 суток, только для найденных.
    private fun cover(title: String, artist: String): String {
        // «(Official Video)» не помощь, а мусор в поле поиска
        val title = title.replace(Regex("""[(\[][^)\]]*(official|video|audio|lyric|remaster|visualizer|hd|4k)[^)\]]*[)\]]""",
            RegexOption.IGNORE_CASE), "").trim()
        // Bracketed groups that mention words such as official, video or lyric are removed from
        // both fields, so "Song (Official Video)" becomes "Song".
        val artist = artist.replace(Regex("""[(\[][^)\]]*(official|video|audio|lyric|remaster|visualizer|hd|4k)[^)\]]*[)\]]""",
            RegexOption.IGNORE_CASE), "").trim()
        // The key is built after cleaning, so differently decorated titles share one entry.
        return cached("cv:$artist|$title".lowercase(), 30L * 24 * 3600) {
            val query = "$artist $title".trim()
            val found = runCatching {
                // iTunes is tried first, with artworkUrl100 rewritten to 600x600. On an empty or
                // missing result, Deezer's album cover_xl is used. A failure in either gives an
                // empty cover.
                Http.json(url("https://itunes.apple.com/search",
                    "term" to query, "entity" to "song", "limit" to 1)).optJSONArray("results").maps().firstOrNull()
                    ?.let { it.str("artworkUrl100").replace("100x100", "600x600").takeIf(String::isNotEmpty) }
                ?: deezer("/search", "q" to query, "limit" to 1).firstOrNull()
                    ?.let { it.obj("album").str("cover_xl") }
            }.getOrNull().orEmpty()
            // An empty cover is returned but not cached, so it is looked up again next time.
            JSONObject().put("cover", found).toString() to found.isNotEmpty()
        }
    }

    // ─── плейлисты ───

    private const val IMPORT_LIMIT = 150

    // В embed-странице Spotify лежит список треков.
    private fun spotify(kind: String, id: String): Pair<String, List<Wanted>> {
        val html = Http.text("https://open.spotify.com/embed/$kind/$id")
        // The track list is read from the JSON in the __NEXT_DATA__ script tag. A missing tag
        // throws through !!, and importList turns that into its IOException.
        val data = Regex("""<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""",
            RegexOption.DOT_MATCHES_ALL).find(html)!!.groupValues[1]
        val entity = JSONObject(data).obj("props").obj("pageProps").obj("state")
            .obj("data").obj("entity")
        val name = entity.str("name").ifEmpty { "Spotify" }
        val tracks = entity.optJSONArray("trackList").maps().map {
            // Non-breaking spaces in the subtitle become plain spaces. Durations are milliseconds,
            // so 215400 becomes 215.
            Wanted(it.str("title"), it.str("subtitle").replace('\u00A0', ' '),
                (it.optLong("duration") / 1000).toInt())
        }
        return name to tracks
    }

    // Deezer отдаёт плейлисты и альбомы открытым API без ключа.
    private fun deezerList(kind: String, id: String): Pair<String, List<Wanted>> {
        val o = Http.json("https://api.deezer.com/$kind/$id")
        val name = o.str("title").ifEmpty { "Deezer" }
        val tracks = o.obj("tracks").optJSONArray("data").maps().map {
            Wanted(it.str("title"), it.obj("artist").str("name"), it.optInt("duration"))
        }
        return name to tracks
    }

    // Импорт плейлиста по ссылке. SoundCloud отдаёт треки сразу; Spotify и Deezer —
    // только названия, треки к ним подбирает importMatch.
    private fun importList(raw: String): String {
        // The link is searched only within its first 300 characters after trimming.
        val body = raw.trim().take(300)
        val sc = Regex("""^(?:https?://)?(?:www\.|m\.)?soundcloud\.com/[\w-]+/sets/[\w-]+""")
            .find(body)
        val spot = Regex("""open\.spotify\.com/(?:intl-\w+/)?(playlist|album)/([A-Za-z0-9]+)""")
            .find(body)
        val dz = Regex("""deezer\.com/(?:\w\w/)?(playlist|album)/(\d+)""").find(body)
        // An unsupported link throws before the try, so it stays an IllegalArgumentException and
        // is not turned into the IOException below.
        if (sc == null && spot == null && dz == null)
            throw IllegalArgumentException("Такая ссылка не поддерживается")
        // Any fetch or parse failure becomes an IOException with a fixed message, and the cause is
        // dropped.
        return try {
            when {
                sc != null -> {
                    val url = if (sc.value.startsWith("http")) sc.value else "https://${sc.value}"
                    val (title, tracks) = SoundCloud.playlist(url, IMPORT_LIMIT)
                    // SoundCloud items carry the full track JSON, so they need no importMatch
                    // step.
                    JSONObject().put("title", title)
                        .put("items", JSONArray(tracks.map {
                            JSONObject().put("title", it.title).put("artist", it.artist)
                                .put("duration", it.duration).put("track", it.json())
                        })).toString()
                }
                else -> {
                    // Spotify wins when both patterns match. dz!! holds here because sc and spot
                    // are both null only when dz matched.
                    val (title, tracks) = spot?.let { spotify(it.groupValues[1], it.groupValues[2]) }
                        ?: deezerList(dz!!.groupValues[1], dz.groupValues[2])
                    JSONObject().put("title", title)
                        .put("items", JSONArray(tracks.take(IMPORT_LIMIT).map {
                            JSONObject().put("title", it.title).put("artist", it.artist)
                                .put("duration", it.duration)
                        })).toString()
                }
            }
        } catch (e: Exception) {
            throw IOException("Плейлист не прочитался")
        }
    }

    // Подбор треков импортированного списка: запрос на трек, параллельно, до 25 за раз.
    fun importMatch(body: String): String {
        // Only the first 25 items are matched per call.
        val found = JSONObject(body).optJSONArray("items").maps().take(25).parallel {
            match(it.str("title").take(200), it.str("artist").take(200), it.optInt("duration"))
        }
        // parallel keeps input order, so tracks[i] answers items[i]; an unmatched or failed item
        // becomes JSON null at its index.
        return JSONObject().put("tracks", JSONArray(found.map { it?.json() ?: JSONObject.NULL })).toString()
    }

    /**
     * A playlist entry known only by title, artist and duration in seconds, before any track is
     * matched to it.
     */
    private class Wanted(val title: String, val artist: String, val duration: Int)
}
