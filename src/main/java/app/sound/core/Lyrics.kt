/*
 * Looks up lyrics for one track by querying four web providers in parallel and keeping the
 * best-fitting answer. Each provider function builds query variants and sends candidate tracks
 * through judge, which applies the match gate and returns a score. Downloaded text goes through
 * result, which removes credit rows and splits it into synced and plain text. Word-level timings
 * are attached afterwards through lyricsfile or yrc. find collects the providers' answers under a
 * deadline, ranks them by duration fit and timing detail, and drops timings it cannot trust.
 */
package app.sound.core

import java.util.Base64
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.snakeyaml.engine.v2.api.Load
import org.snakeyaml.engine.v2.api.LoadSettings

// Multi-provider lyrics search: LRCLIB, NetEase Music, Kugou and QQ Music.

object Lyrics {
    /**
     * Header map sent with the LRCLIB and Kugou requests.
     */
    private val ua = mapOf("User-Agent" to "SoundPlayer/0.1")

    // Slowed / sped-up / reverb edits: their syncs don't line up with the audio.
    private val changedTempo = Regex(
        "slowed|sped\\s*up|speed\\s*up|nightcore|reverb|daycore|замедл|ускор",
        setOf(RegexOption.IGNORE_CASE)
    )

    internal class Want(val title: String, val artist: String, val duration: Int)
    /**
     * synced and lines are mutable because providers fill lines only after result has built the
     * object, and find clears both when it rejects the timings.
     */
    internal class Found(
        val provider: String,
        val score: Double,
        var synced: String,
        val plain: String,
        val duration: Double,
        var lines: JSONArray?,
    )

    // Match gate: title similarity must reach 0.72; artist similarity must reach
    // 0.6 unless the title is near-exact and the duration is within 4 s.
    // Returns the match score, or null when rejected.
    private fun judge(w: Want, title: String, artist: String, dur: Double): Double? {
        // Both similarities come from Match.like, and the candidate title is cleaned first so it
        // compares like the cleaned wanted title.
        val t = Match.like(w.title, Match.cleanTitle(title))
        val a = Match.like(w.artist, artist)
        // dd is null when either duration is unknown, so dok is false and an artist similarity
        // below 0.6 is always rejected.
        val dd = if (dur > 0 && w.duration > 0) abs(dur - w.duration) else null
        val dok = dd != null && dd <= 4.0
        if (t < 0.72 || (a < 0.6 && !(dok && t >= 0.9))) return null
        // Title counts double, a duration match adds 1, and the gap costs up to 0.5 s. Example:
        // t=1.0, a=0.8, a gap of 2 s gives 2 + 0.8 + 1 - 2/120 ≈ 3.78. With an unknown duration
        // the score is just 2t + a.
        return t * 2 + a + (if (dok) 1.0 else 0.0) - (if (dd != null) min(dd, 60.0) / 120 else 0.0)
    }

    /**
     * Blank queries and repeats are removed, so the list drops to two entries when the second
     * query equals the first.
     */
    private fun variants(w: Want): List<String> =
        listOf("${w.artist} ${w.title}", "${Match.firstArtist(w.artist)} ${w.title}", w.title)
            .filter { it.isNotBlank() }.distinct()

    // Provider credit lines inside the body ("作词", "[ti:…]", "纯音乐") are not
    // lyrics and are dropped; a leading "Listen" row is stripped from both the
    // plain and the synced text.
    private val stamped = Regex("^\\[\\d+:\\d+", RegexOption.MULTILINE)
    private val credits = Regex(
        "作词|作曲|编曲|制作人|混音|母带|纯音乐|^\\[(ti|ar|al|by|offset|id|hash|sign|qq|total):"
    )

    /**
     * Returns null when fewer than 40 characters of plain text remain, so providers skip stub or
     * instrumental entries.
     */
    private fun result(provider: String, score: Double, raw: String, duration: Double): Found? {
        val text = raw.replace("\r", "").split("\n")
            .filterNot { credits.containsMatchIn(it) }.joinToString("\n")
        // Synced text is kept only if some line starts with a [mm:ss stamp. Otherwise the text
        // counts as plain only.
        val synced = (if (stamped.containsMatchIn(text)) text else "")
            .replace(Regex("""^\[[\d:.]+\]\s*Listen\s*\n"""), "")
        // Bracketed stamps or tags and <word> timing tags are stripped line by line to produce the
        // plain text.
        val plain = text.replace(Regex("""\[[^\]]*\]|<[^>]*>"""), "")
            .split("\n").joinToString("\n") { it.trim() }.trim()
            .replace(Regex("^Listen\n+"), "")  // leading metadata row
        return if (plain.length < 40) null else Found(provider, score, synced, plain, duration, null)
    }

    private fun line(at: Double, end: Double, words: List<Pair<Double, String>>) =
        JSONObject().put("at", at).put("end", end)
            .put("words", JSONArray(words.map { JSONArray().put(it.first).put(it.second) }))

    // YAML lyricsfile → per-line words with timings. Only kept when
    // at least one line actually has more than one stamp.
    private fun lyricsfile(text: String): JSONArray? = runCatching {
        // An early return inside the inline runCatching leaves the whole function with null, and
        // any parse or cast exception also ends as null.
        if (text.isEmpty() || text.length > 400_000) return null
        val doc = Load(LoadSettings.builder().build()).loadFromString(text) as Map<*, *>
        val out = ArrayList<JSONObject>()
        var worded = false
        for (l in (doc["lines"] as? List<*>) ?: emptyList<Any>()) {
            l as Map<*, *>
            // Millisecond fields are turned into seconds for every line and word.
            val at = (l["start_ms"] as Number).toDouble() / 1000
            var words = (l["words"] as? List<*>)?.mapNotNull { w ->
                w as Map<*, *>
                (w["start_ms"] as? Number)?.toDouble()?.let { it / 1000 to (w["text"]?.toString() ?: "") }
            } ?: emptyList()
            // A line without word stamps becomes a single word at the line's start, so every line
            // has at least one word.
            if (words.isEmpty()) words = listOf(at to (l["text"]?.toString() ?: ""))
            // Skips "Listen" rows only while nothing has been added yet.
            if (out.isEmpty() && l["text"]?.toString()?.trim() == "Listen") continue
            if (words.size > 1) worded = true
            // A missing end_ms defaults to 4000 ms after start_ms. Example: start 12000 gives end
            // 16.0 s.
            val end = (l["end_ms"] as? Number)?.toDouble() ?: (l["start_ms"] as Number).toDouble() + 4000
            out.add(line(at, end / 1000, words))
        }
        if (worded) JSONArray(out) else null
    }.getOrNull()

    // NetEase yrc: [start_ms,dur](ms,dur,?)word per word.
    private fun yrc(text: String): JSONArray? {
        // Rows without a [start,dur] head are skipped. Example: [1000,2500] gives at 1.0 and end
        // 3.5.
        val out = text.split("\n").mapNotNull { row ->
            val head = Regex("""^\[(\d+),(\d+)\]""").find(row) ?: return@mapNotNull null
            val words = Regex("""\((\d+),\d+,\d+\)([^(]*)""").findAll(row)
                .map { it.groupValues[1].toDouble() / 1000 to it.groupValues[2] }.toList()
            // A head with no word groups yields no line, and an empty result returns null so no
            // lines are attached.
            if (words.isEmpty()) null else
                line(head.groupValues[1].toDouble() / 1000,
                    (head.groupValues[1].toDouble() + head.groupValues[2].toDouble()) / 1000, words)
        }
        return if (out.isEmpty()) null else JSONArray(out)
    }

    private fun lrclib(w: Want): Found? {
        // The structured title and artist search comes first, then one free-text search per
        // variant. The first URL that produces a usable track wins.
        val urls = listOf(url("https://lrclib.net/api/search",
            "track_name" to w.title, "artist_name" to Match.firstArtist(w.artist))) +
            variants(w).map { url("https://lrclib.net/api/search", "q" to it) }
        for (u in urls) {
            var best: Found? = null
            var blob = ""
            // bestKey starts as [-1.0], so the first acceptable track always wins its first
            // comparison.
            var bestKey = listOf(-1.0)
            for (t in maps(JSONArray(Http.text(u, ua)))) {
                val dur = t.optDouble("duration", 0.0)
                val score = judge(w, str(t, "trackName"), str(t, "artistName"), dur) ?: continue
                val synced = str(t, "syncedLyrics")
                if (synced.isEmpty() && str(t, "plainLyrics").isEmpty()) continue
                // Uses a 3 s window, and an unknown wanted duration counts as a fit.
                val dok = w.duration == 0 || abs(dur - w.duration) <= 3.0
                val key = listOf(if (dok) 1.0 else 0.0,
                    if (t.optBoolean("hasWordSync") && dok) 1.0 else 0.0,
                    if (synced.isNotEmpty()) 1.0 else 0.0, score)
                // Compares the keys in order (duration fit, word sync, any sync, score), and the
                // first differing element decides.
                val rank = key.zip(bestKey).firstOrNull { it.first != it.second }
                // When no element differs, a track replaces the current one only if the current
                // key is shorter, which is true only of the initial key.
                if (if (rank != null) rank.first > rank.second else bestKey.size < key.size) {
                    // Synced lyrics add 0.5 to the score. If result rejects the text, the previous
                    // best and its blob stay in place.
                    best = result("LRCLIB", score + (if (synced.isNotEmpty()) 0.5 else 0.0),
                        synced.ifEmpty { str(t, "plainLyrics") }, dur) ?: continue
                    bestKey = key
                    blob = str(t, "lyricsfile")
                }
            }
            // The lyricsfile blob of the winning track becomes its word lines, or null if it has
            // no multi-stamp lines.
            best?.also { it.lines = lyricsfile(blob); return it }
        }
        return null
    }

    private fun netease(w: Want): Found? {
        for (q in variants(w).take(3)) {
            val songs = maps(obj(Http.json(url("https://music.163.com/api/search/get",
                "s" to q, "type" to 1, "limit" to 8), NetEase.headers), "result").optJSONArray("songs"))
            // NetEase reports duration in milliseconds. The three best-scoring candidates are
            // tried in order.
            val cands = songs.mapNotNull { s ->
                val dur = s.optLong("duration") / 1000.0
                judge(w, str(s, "name"), maps(s.optJSONArray("artists")).joinToString(", ") { str(it, "name") }, dur)
                    ?.let { Triple(it, s.optLong("id"), dur) }
            }.sortedByDescending { it.first }.take(3)
            for ((score, id, sdur) in cands) {
                val d = Http.json(url("https://music.163.com/api/song/lyric/v1",
                    "id" to id, "lv" to 0, "yv" to 0, "cp" to "false"), NetEase.headers)
                // A candidate whose lyric text fails result is skipped. The first one that passes
                // returns with its yrc word timings.
                val r = result("NetEase", score, str(obj(d, "lrc"), "lyric"), sdur) ?: continue
                r.lines = yrc(str(obj(d, "yrc"), "lyric"))
                return r
            }
        }
        return null
    }

    private fun kugou(w: Want): Found? {
        for (q in variants(w).take(2)) {
            // The wanted duration is sent in milliseconds, or as an empty value when unknown. Only
            // the highest-scoring candidate per query is downloaded.
            val best = maps(Http.json(url("https://lyrics.kugou.com/search",
                "ver" to 1, "man" to "yes", "client" to "pc", "keyword" to q,
                "duration" to if (w.duration > 0) w.duration * 1000 else ""), ua).optJSONArray("candidates"))
                .mapNotNull { c -> judge(w, str(c, "song"), str(c, "singer"),
                    c.optLong("duration") / 1000.0)?.let { it to c } }
                .maxByOrNull { it.first } ?: continue
            val d = Http.json(url("https://lyrics.kugou.com/download",
                "ver" to 1, "client" to "pc", "id" to str(best.second, "id"),
                "accesskey" to str(best.second, "accesskey"), "fmt" to "lrc",
                "charset" to "utf8"), ua)
            // The content field is Base64 with possible line breaks, which the MIME decoder
            // accepts. Kotlin decodes the bytes as UTF-8.
            val txt = String(Base64.getMimeDecoder().decode(str(d, "content")))
            // Kugou results never get word lines. Returning here means the second query runs only
            // when the first had no gated candidate.
            return result("Kugou", best.first, txt, best.second.optLong("duration") / 1000.0)
        }
        return null
    }

    // QQ's lyric API returns HTML-entity-escaped text; unescape numeric and
    // named entities before the text is parsed.
    private fun unescape(s: String): String =
        Regex("""&#(\d+);""").replace(s) { String(Character.toChars(it.groupValues[1].toInt())) }
            .replace("&apos;", "'").replace("&quot;", "\"")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /**
     * The search gives no duration, so judge gets 0 and the artist gate always applies. A duration
     * of 0 later counts as fitting in find.
     */
    private fun qq(w: Want): Found? {
        val hdr = mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "https://y.qq.com/")
        for (q in variants(w).take(2)) {
            val items = maps(obj(obj(Http.json(url("https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg",
                "key" to q, "format" to "json"), hdr), "data"), "song").optJSONArray("itemlist")).take(3)
            for (c in items) {
                val score = judge(w, str(c, "name"), str(c, "singer"), 0.0) ?: continue
                val d = Http.json(url("https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg",
                    "songmid" to str(c, "mid"), "format" to "json", "nobase64" to 1), hdr)
                result("QQ Music", score, unescape(str(d, "lyric")), 0.0)?.let { return it }
            }
        }
        return null
    }

    // Returns (result, found) — found is false when no provider returned lyrics.
    fun find(title: String, artist: String, duration: Int): Pair<JSONObject, Boolean> {
        // A title that cleans to empty falls back to the raw title.
        val w = Want(Match.cleanTitle(title).ifEmpty { title }, Match.cleanTitle(artist), duration)

        // All four providers run in parallel for at most 10 s; a confident
        // word-synced result ends the wait, and once anything has arrived the
        // rest only get a short grace period.
        val suspect = changedTempo.containsMatchIn(title)
        // Results are taken in the order the jobs finish, not the order they were submitted.
        val pool = ExecutorCompletionService<Found?>(Http.pool)
        val jobs = listOf(::lrclib, ::netease, ::kugou, ::qq)
        jobs.forEach { pool.submit { it(w) } }
        val all = ArrayList<Found>()
        var pending = jobs.size
        var deadline = System.currentTimeMillis() + 10_000
        var timed = false
        while (pending > 0) {
            // poll waits only for the time left before the deadline, and a null means time is up.
            // Tasks that threw or returned null reduce pending but add nothing.
            val f = pool.poll(max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS) ?: break
            pending--
            runCatching { f.get() }.getOrNull()?.let { all.add(it) }
            // A confident word-synced result ends the wait.
            if (all.any { it.lines != null && it.score >= 2.5 }) break
            // Once anything has arrived, give the rest only a short grace period.
            if (all.isNotEmpty() && !timed) {
                // Only the first arriving result shortens the deadline, so the grace period is not
                // restarted by later results.
                timed = true
                deadline = System.currentTimeMillis() + 1_200
            }
        }
        // The empty answer has no lines key.
        if (all.isEmpty()) return JSONObject().put("synced", "").put("plain", "")
            .put("provider", "") to false
        // Pick by fit, not source: synced text matching the track's duration
        // first, then word timings, then any sync, then the match score.
        val best = all.maxBy { f ->
            val fit = duration == 0 || f.duration == 0.0 || abs(duration - f.duration) <= 3.0
            (if (f.synced.isNotEmpty() && fit) 1000 else 0) +
                (if (f.lines != null && fit) 500 else 0) +
                (if (f.synced.isNotEmpty()) 100 else 0) + f.score
        }
        // Uses the same 3 s window as the ranking. Either duration being 0 means no drift.
        val drift = duration > 0 && best.duration > 0 && abs(duration - best.duration) > 3.0
        // Timings are broken when the stamps mostly repeat (<60% distinct) or
        // run past the end of the audio.
        val stamps = Regex("""\[(\d+):(\d+(?:\.\d+)?)\]""").findAll(best.synced)
            .map { it.groupValues[1].toInt() * 60 + it.groupValues[2].toDouble() }.toList()
        // Example: 10 stamps with only 5 distinct values gives 5 < 6, so the sync counts as
        // broken. A stamp more than 2 s past the track length also marks it broken.
        val broken = stamps.isNotEmpty() &&
            (stamps.toSet().size < stamps.size * 0.6 ||
                (duration > 0 && stamps.max() > duration + 2))
        // Changed-tempo tracks and off-duration or broken syncs keep only plain text.
        if (suspect || drift || broken) { best.synced = ""; best.lines = null }
        // A missing lines value is sent as JSON null, so the key is always present.
        return (JSONObject()
            .put("synced", best.synced).put("plain", best.plain)
            .put("lines", best.lines ?: JSONObject.NULL)
            .put("provider", best.provider) to true)
    }
}
