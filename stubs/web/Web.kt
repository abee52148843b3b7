/*
 * Stand-in web services for the worker, which reaches no outside service here. The worker's Http
 * sends every request to SOUND_WEB with the original host as the first path segment; this server
 * routes on that segment and answers SoundCloud, YouTube (the stand-in extractor's protocol and
 * its audio addresses), NetEase, Deezer, iTunes, Spotify, MusicBrainz, ListenBrainz, LRCLIB, Kugou
 * and QQ Music from the catalogue it reads at start (stubs/web/catalogue.json). Searches filter
 * the catalogue by the query's words, audio is made from the track's id (file) and answers Range
 * requests, and anything unknown gets 404.
 *
 * Start: java -cp target/backend.jar web.WebKt [port] [catalogue]
 */
package web

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves canned answers for many hosts from one local HTTP server. start parses the catalogue into
 * a Web before it binds a loopback-only socket, so a catalogue lacking "tracks", "soundcloudKey",
 * "artists", "albums" or "lyrics" fails at start-up rather than on a request. For each request the
 * handler takes the first path segment as the host, keeps the rest as the path, and URL-decodes
 * the query into a map; query pairs without '=' are dropped. Web.answer then dispatches on the
 * host to a builder for that service, which renders catalogue entries in that service's JSON or
 * HTML shape. The handler writes the resulting Answer's headers, type, code and body back; any
 * exception thrown while answering becomes a 500 whose body is the exception's text. The file and
 * audio helpers make audio bytes by repeating the track's name, and serve either the whole body or
 * a single requested byte range.
 */
fun main(args: Array<String>) {
    val server = start(args.getOrNull(0)?.toInt() ?: 8089, File(args.getOrNull(1) ?: "stubs/web/catalogue.json"))
    println("stand-in web services on http://127.0.0.1:${server.address.port}")
}

fun start(port: Int, catalogue: File): HttpServer {
    val web = Web(JSONObject(catalogue.readText()))
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.executor = java.util.concurrent.Executors.newCachedThreadPool()
    server.createContext("/") { ex ->
        val a = try {
            val host = ex.requestURI.rawPath.removePrefix("/").substringBefore('/')
            val path = "/" + ex.requestURI.rawPath.removePrefix("/").substringAfter('/', "")
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            web.answer(host, path, q, ex.requestHeaders.getFirst("Range"))
        } catch (e: Exception) {
            Answer(500, e.toString().toByteArray(), "text/plain")
        }
        a.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", a.type)
        ex.sendResponseHeaders(a.code, if (a.body.isEmpty()) -1 else a.body.size.toLong())
        if (a.body.isNotEmpty()) ex.responseBody.write(a.body)
        ex.close()
    }
    server.start()
    return server
}

class Answer(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8",
             val headers: Map<String, String> = emptyMap())

private fun ok(o: Any) = Answer(200, o.toString().toByteArray())
private fun page(s: String, type: String) = Answer(200, s.toByteArray(), type)
private val missing = Answer(404, "not found".toByteArray(), "text/plain")

private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

private fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

// Every word of the query stands in the text.
private fun hits(query: String, text: String) = words(query).let { w -> w.isNotEmpty() && w.all { it in text.lowercase() } }

/**
 * The audio a source holds for a name ("sc:1001", "yt:nLights0001/140"): the name's bytes
 * repeated, 1,300,000 bytes for YouTube and 81,000 for the others unless the track gives a size.
 */
fun file(name: String, size: Int = if (name.startsWith("yt:")) 1_300_000 else 81_000): ByteArray {
    val unit = "$name;".toByteArray()
    return ByteArray(size) { unit[it % unit.size] }
}

// 200 with the whole body, or 206 with the asked range; 416 past the end.
private fun audio(body: ByteArray, type: String, range: String?): Answer {
    // Only the forms "bytes=start-end" and "bytes=start-" are matched. A suffix range such as
    // "bytes=-500", which HTTP range handling answers with 206 and the last 500 bytes, finds no
    // match here and gets 200 with the whole body. With several ranges, only the first is served.
    val m = Regex("bytes=(\\d+)-(\\d*)").find(range ?: "") ?: return Answer(200, body, type)
    val start = m.groupValues[1].toLong()
    if (start >= body.size) return Answer(416, ByteArray(0), type, mapOf("Content-Range" to "bytes */${body.size}"))
    val end = minOf(m.groupValues[2].toLongOrNull() ?: Long.MAX_VALUE, body.size - 1L)
    return Answer(206, body.copyOfRange(start.toInt(), end.toInt() + 1), type,
        mapOf("Content-Range" to "bytes $start-$end/${body.size}"))
}

class Web(private val data: JSONObject) {
    private val tracks = data.getJSONArray("tracks").objects()
    private val key = data.getString("soundcloudKey")
    private val artists = data.getJSONArray("artists").objects()
    private val albums = data.getJSONArray("albums").objects()
    private val lyrics = data.getJSONArray("lyrics").objects()

    private fun track(id: String) = tracks.firstOrNull { it.getString("id") == id }
    private fun of(source: String) = tracks.filter { it.getString("id").startsWith("$source:") }
    private fun num(t: JSONObject) = t.getString("id").substringAfter(':')
    // A SoundCloud or NetEase track's whole audio, of the catalogue's size where it gives one.
    private fun whole(t: JSONObject) = file(t.getString("id"), t.optInt("size", 81_000))

    fun answer(host: String, path: String, q: Map<String, String>, range: String?): Answer = when (host) {
        "soundcloud.com" -> page("<html><head><script crossorigin src=\"https://a-v2.sndcdn.com/assets/49-app.js\"></script>" +
            "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/0-vendor.js\"></script></head></html>", "text/html")
        "a-v2.sndcdn.com" -> when (path) {
            "/assets/49-app.js" -> page("(self.webpackChunk=[]).push({settings:{client_id:\"$key\",env:\"production\"}});", "text/javascript")
            "/assets/0-vendor.js" -> page("var vendor={client_id:null};", "text/javascript")
            else -> missing
        }
        "api-v2.soundcloud.com" -> if (q["client_id"] != key) Answer(401, "{}".toByteArray()) else soundcloud(path, q)
        "cf-hls-media.sndcdn.com" -> hls(path, range)
        "cf-media.sndcdn.com" -> track("sc:" + path.removePrefix("/").removeSuffix(".mp3"))
            ?.let { audio(whole(it), "audio/mpeg", range) } ?: missing
        "www.youtube.com" -> youtube(path, q)
        "rr1---sn-stub.googlevideo.com" -> {
            val t = track("yt:" + q["id"])
            if (t == null || (q["expire"]?.toLong() ?: 0L) * 1000 < System.currentTimeMillis()) Answer(403, ByteArray(0))
            else audio(file("yt:${q["id"]}/${q["itag"]}"), if (q["itag"] == "140") "audio/mp4" else "audio/webm", range)
        }
        "music.163.com" -> netease(path, q)
        "m10.music.126.net" -> track("ne:" + path.removePrefix("/").removeSuffix(".mp3"))
            ?.let { audio(whole(it), "audio/mpeg", range) } ?: missing
        "api.deezer.com" -> deezer(path, q)
        "itunes.apple.com" -> ok(JSONObject().put("results", JSONArray(albums.flatMap { a ->
            a.getJSONArray("tracks").objects().filter { it.optBoolean("itunes") && hits(q["term"].orEmpty(), "${name(a)} ${it.getString("title")}") }
                .map { JSONObject().put("trackName", it.getString("title")).put("artistName", name(a))
                    .put("artworkUrl100", "https://is1-ssl.mzstatic.com/image/thumb/Music${a.getInt("id")}/100x100bb.jpg") }
        }.take(q["limit"]?.toInt() ?: 50))))
        "open.spotify.com" -> spotify(path)
        "musicbrainz.org" -> musicbrainz(q)
        "labs.api.listenbrainz.org" -> ok(artists.firstOrNull { it.optString("mbid") == q["artist_mbids"] }
            ?.optJSONArray("similar") ?: JSONArray())
        "lrclib.net" -> lrclib(q)
        "lyrics.kugou.com" -> kugou(path, q)
        "c.y.qq.com" -> qq(path, q)
        else -> missing
    }

    // ─── SoundCloud ───

    private fun artist(t: JSONObject) = t.optString("artist").ifEmpty { t.optString("user") }

    private fun scTrack(t: JSONObject): JSONObject {
        val id = num(t)
        val kind = t.getString("kind")
        fun coding(n: Int, protocol: String, mime: String, preset: String) = JSONObject()
            .put("url", "https://api-v2.soundcloud.com/media/soundcloud:tracks:$id/$n/stream/$protocol")
            .put("preset", preset).put("snipped", t.has("policy"))
            .put("format", JSONObject().put("protocol", protocol).put("mime_type", mime))
        val codings = listOfNotNull(
            if (kind == "progressive") null else coding(0, "hls", "audio/mp4; codecs=\"mp4a.40.2\"", "aac_160k"),
            coding(1, "progressive", "audio/mpeg", "mp3_0_1"))
        return JSONObject().put("id", id.toLong()).put("kind", "track").put("title", t.getString("title"))
            .put("policy", t.optString("policy", "ALLOW"))
            .put("full_duration", t.getInt("duration") * 1000).put("duration", if (t.has("policy")) 30_000 else t.getInt("duration") * 1000)
            .put("artwork_url", if (t.has("user")) JSONObject.NULL else "https://i1.sndcdn.com/artworks-$id-large.jpg")
            .put("publisher_metadata", if (t.has("artist")) JSONObject().put("artist", t.getString("artist")) else JSONObject.NULL)
            .put("user", JSONObject().put("username", artist(t)).put("avatar_url", "https://i1.sndcdn.com/avatars-$id-large.jpg"))
            .put("track_authorization", "ta-$id")
            .put("media", JSONObject().put("transcodings", JSONArray(codings)))
    }

    private fun collection(list: List<JSONObject>) = ok(JSONObject().put("collection", JSONArray(list.map(::scTrack))))

    private fun soundcloud(path: String, q: Map<String, String>): Answer {
        val parts = path.split('/').drop(1)
        return when {
            path == "/search/tracks" -> collection(of("sc").filter { hits(q["q"].orEmpty(), "${it.getString("title")} ${artist(it)}") }
                .take(q["limit"]?.toInt() ?: 10))
            path == "/tracks" -> ok(JSONArray(q["ids"].orEmpty().split(',').mapNotNull { track("sc:$it") }.map(::scTrack)))
            parts.size == 2 && parts[0] == "tracks" -> track("sc:" + parts[1])?.let { ok(scTrack(it)) } ?: missing
            parts.size == 3 && parts[2] == "related" -> track("sc:" + parts[1])?.let { t ->
                collection((t.optJSONArray("related")?.toList() ?: emptyList()).mapNotNull { track(it.toString()) })
            } ?: missing
            path == "/resolve" -> data.getJSONArray("sets").objects()
                .firstOrNull { it.getString("url").substringAfter("soundcloud.com/") == q["url"].orEmpty().substringAfter("soundcloud.com/") }?.let { s ->
                val list = s.getJSONArray("tracks").toList().mapNotNull { track(it.toString()) }
                ok(JSONObject().put("kind", "playlist").put("title", s.getString("title")).put("tracks", JSONArray(
                    list.mapIndexed { i, t -> if (i < s.getInt("full")) scTrack(t) else JSONObject().put("id", num(t).toLong()) })))
            } ?: missing
            // /media/soundcloud:tracks:<id>/<n>/stream/<protocol>
            parts.size == 5 && parts[0] == "media" -> {
                val id = parts[1].substringAfterLast(':')
                if (q["track_authorization"] != "ta-$id") Answer(403, "{}".toByteArray())
                else ok(JSONObject().put("url", if (parts[2] == "0") "https://cf-hls-media.sndcdn.com/playlist/$id.m3u8"
                    else "https://cf-media.sndcdn.com/$id.mp3"))
            }
            else -> missing
        }
    }

    // The file cut into an init piece of 1,000 bytes and segments of 20,000.
    private fun hls(path: String, range: String?): Answer {
        val id = Regex("/(\\d+)[./]").find(path)?.groupValues?.get(1) ?: return missing
        val t = track("sc:$id") ?: return missing
        val whole = whole(t)
        val cuts = listOf(0) + (1000 until whole.size step 20_000) + whole.size
        val base = "https://cf-hls-media.sndcdn.com/media/$id"
        if (path.startsWith("/playlist/")) return page((listOf("#EXTM3U", "#EXT-X-VERSION:6", "#EXT-X-TARGETDURATION:10") +
            (if (t.getString("kind") == "encrypted") listOf("#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"$base/key\"") else emptyList()) +
            "#EXT-X-MAP:URI=\"$base/init.mp4\"" +
            (1 until cuts.size - 1).flatMap { listOf("#EXTINF:10.0,", "$base/$it.m4s") } + "#EXT-X-ENDLIST")
            .joinToString("\n"), "application/vnd.apple.mpegurl")
        val n = if (path.endsWith("/init.mp4")) 0 else path.substringAfterLast('/').removeSuffix(".m4s").toIntOrNull() ?: return missing
        if (n >= cuts.size - 1) return missing
        return audio(whole.copyOfRange(cuts[n], cuts[n + 1]), "audio/mp4", range)
    }

    // ─── YouTube, in the stand-in extractor's protocol ───

    private fun youtube(path: String, q: Map<String, String>): Answer = when (path) {
        "/results" -> ok(JSONObject().put("items", JSONArray(of("yt").filter {
            (q["sp"] != "music_songs" || it.optBoolean("music")) && hits(q["search_query"].orEmpty(), "${it.getString("title")} ${it.getString("artist")}")
        }.map {
            val id = num(it)
            val music = it.optBoolean("music")
            JSONObject().put("url", "https://www.youtube.com/watch?v=$id").put("name", it.getString("title"))
                .put("duration", it.getInt("duration"))
                .put("uploader", it.getString("artist") + if (music) " - Topic" else "")
                .put("thumbnails", JSONArray(listOf(90, 360).map { h ->
                    JSONObject().put("height", h).put("url", if (music) "https://lh3.googleusercontent.com/$id=w$h-h$h-l90-rj"
                        else "https://i.ytimg.com/vi/$id/${if (h == 90) "default" else "hqdefault"}.jpg")
                }))
        })))
        "/watch" -> track("yt:" + q["v"])?.let { t ->
            val expire = System.currentTimeMillis() / 1000 + 6 * 3600
            ok(JSONObject().put("audio", JSONArray(t.getJSONArray("streams").objects().map {
                JSONObject().put("suffix", if (it.getInt("itag") == 140) "m4a" else "webm").put("bitrate", it.getInt("kbps"))
                    .put("url", "https://rr1---sn-stub.googlevideo.com/videoplayback?id=${q["v"]}&itag=${it.getInt("itag")}" +
                        "&expire=$expire&c=${it.getString("client")}")
            })))
        } ?: missing
        else -> missing
    }

    // ─── NetEase ───

    private fun netease(path: String, q: Map<String, String>): Answer = when (path) {
        "/api/search/get" -> ok(JSONObject().put("result", JSONObject().put("songs", JSONArray(of("ne")
            .filter { hits(q["s"].orEmpty(), "${it.getString("title")} ${it.getString("artist")}") }.take(q["limit"]?.toInt() ?: 30)
            .map {
                JSONObject().put("id", num(it).toLong()).put("name", it.getString("title")).put("fee", it.optInt("fee"))
                    .put("artists", JSONArray(it.getString("artist").split(", ").map { a -> JSONObject().put("name", a) }))
                    .put("album", JSONObject().put("name", it.getString("album"))).put("duration", it.getInt("duration") * 1000)
            }))))
        "/api/song/detail" -> ok(JSONObject().put("songs", JSONArray(q["ids"].orEmpty().trim('[', ']').split(',')
            .mapNotNull { track("ne:$it") }.map {
                JSONObject().put("id", num(it).toLong()).put("album", JSONObject().put("picUrl", "http://p1.music.126.net/${num(it)}.jpg"))
            })))
        // A free song leads to its audio; a paid one to a page that is no audio.
        "/song/media/outer/url" -> track("ne:" + q["id"].orEmpty().removeSuffix(".mp3"))?.let {
            val to = if (it.optInt("fee") == 1) "https://music.163.com/404" else "https://m10.music.126.net/${num(it)}.mp3"
            Answer(302, ByteArray(0), "text/html", mapOf("Location" to to))
        } ?: missing
        "/api/song/lyric/v1" -> ok(lyrics.firstOrNull { it.optString("ne") == q["id"] }?.let {
            JSONObject().put("lrc", JSONObject().put("lyric", lrc(it))).put("yrc", JSONObject().put("lyric", yrc(it)))
        } ?: JSONObject().put("nolyric", true))
        else -> missing
    }

    // ─── Deezer, iTunes, Spotify, MusicBrainz ───

    private fun name(album: JSONObject) = artists.first { it.getInt("id") == album.getInt("artist") }.getString("name")

    private fun card(a: JSONObject) = JSONObject().put("id", a.getInt("id")).put("name", a.getString("name"))
        .put("picture_big", "https://e-cdns-images.dzcdn.net/images/artist/${a.getInt("id")}/500x500.jpg")
        .put("picture_medium", "https://e-cdns-images.dzcdn.net/images/artist/${a.getInt("id")}/250x250.jpg")

    private fun cover(album: JSONObject) = "https://e-cdns-images.dzcdn.net/images/cover/${album.getInt("id")}/1000x1000.jpg"

    private fun dzTrack(album: JSONObject, t: JSONObject) = JSONObject().put("title", t.getString("title"))
        .put("duration", t.getInt("duration")).put("artist", JSONObject().put("name", name(album)))
        .put("album", JSONObject().put("id", album.getInt("id")).put("title", album.getString("title")).put("cover_xl", cover(album)))

    private val albumTracks = albums.flatMap { a -> a.getJSONArray("tracks").objects().map { a to it } }

    private fun list(title: String, items: List<JSONObject>) =
        ok(JSONObject().put("title", title).put("tracks", JSONObject().put("data", JSONArray(items))))

    private fun deezer(path: String, q: Map<String, String>): Answer {
        val parts = path.split('/').drop(1)
        val limit = q["limit"]?.toInt() ?: 25
        fun data(items: List<JSONObject>) = ok(JSONObject().put("data", JSONArray(items.take(limit))))
        val artist = if (parts[0] == "artist") artists.firstOrNull { it.getInt("id").toString() == parts.getOrNull(1) } ?: return missing else null
        val album = if (parts[0] == "album") albums.firstOrNull { it.getInt("id").toString() == parts.getOrNull(1) } ?: return missing else null
        return when {
            path == "/search/artist" -> data(artists.filter { hits(q["q"].orEmpty(), it.getString("name")) }
                .sortedBy { it.getString("name").length }.map(::card))
            path == "/search" -> data(albumTracks.filter { (a, t) -> hits(q["q"].orEmpty(), "${name(a)} ${t.getString("title")}") }
                .map { (a, t) -> dzTrack(a, t) })
            artist != null && parts.getOrNull(2) == "related" -> data(artist.getJSONArray("related").toList()
                .mapNotNull { id -> artists.firstOrNull { it.getInt("id") == id } }.map(::card))
            artist != null && parts.getOrNull(2) == "albums" -> data(albums.filter { it.getInt("artist") == artist.getInt("id") }.map {
                JSONObject().put("id", it.getInt("id")).put("title", it.getString("title")).put("cover_xl", cover(it))
                    .put("release_date", LocalDate.now().minusDays(it.getLong("days")).toString())
            })
            album != null && parts.getOrNull(2) == "tracks" -> data(album.getJSONArray("tracks").objects().map { dzTrack(album, it) })
            album != null && parts.size == 2 -> list(album.getString("title"), album.getJSONArray("tracks").objects().map { dzTrack(album, it) })
            parts[0] == "playlist" -> this.data.getJSONArray("playlists").objects().firstOrNull { it.getInt("id").toString() == parts.getOrNull(1) }?.let { p ->
                list(p.getString("title"), p.getJSONArray("tracks").toList().mapNotNull { title ->
                    albumTracks.firstOrNull { it.second.getString("title") == title }?.let { (a, t) -> dzTrack(a, t) }
                })
            } ?: missing
            else -> missing
        }
    }

    private fun spotify(path: String): Answer {
        val (kind, id) = path.removePrefix("/embed/").split('/').let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") }
        val e = data.getJSONArray("spotify").objects().firstOrNull { it.getString("kind") == kind && it.getString("id") == id } ?: return missing
        val entity = JSONObject().put("type", kind).put("name", e.getString("name")).put("trackList", JSONArray(e.getJSONArray("tracks").objects().map {
            JSONObject().put("title", it.getString("title")).put("duration", it.getInt("duration") * 1000)
                .put("subtitle", it.getJSONArray("artists").toList().joinToString(",\u00A0"))
        }))
        val next = JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state",
            JSONObject().put("data", JSONObject().put("entity", entity)))))
        return page("<!DOCTYPE html><html><body><div id=\"__next\"></div>" +
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">$next</script></body></html>", "text/html")
    }

    // Exact name 100, every word of the query 90, else the share of its words.
    private fun musicbrainz(q: Map<String, String>): Answer {
        val wanted = q["query"].orEmpty().removePrefix("artist:").trim('"')
        return ok(JSONObject().put("artists", JSONArray(artists.filter { it.has("mbid") }.map { a ->
            val n = a.getString("name")
            val score = if (n.equals(wanted, true)) 100 else words(wanted).let { w -> w.count { it in n.lowercase() } * 90 / maxOf(w.size, 1) }
            JSONObject().put("id", a.getString("mbid")).put("name", n).put("score", score)
        }.filter { it.getInt("score") > 0 }.sortedByDescending { it.getInt("score") }.take(q["limit"]?.toInt() ?: 25))))
    }

    // ─── lyrics ───

    private fun lyricsAt(provider: String) = lyrics.filter { provider in it.getJSONArray("at").toList() }

    private fun lrc(l: JSONObject) = l.getJSONArray("lrc").toList().joinToString("\n")

    private fun plain(l: JSONObject) = l.getJSONArray("lrc").toList().joinToString("\n") { it.toString().substringAfter(']') }

    // Line starts and ends in ms, with the line's words spread evenly over it.
    private fun timed(l: JSONObject): List<Triple<Int, Int, List<Pair<Int, String>>>> {
        val rows = l.getJSONArray("lrc").toList().map { it.toString() }
        val starts = rows.map { r -> Regex("\\[(\\d+):(\\d+\\.\\d+)]").find(r)!!.groupValues.let { (it[1].toInt() * 60 + it[2].toDouble()) * 1000 }.toInt() }
        return rows.mapIndexed { i, r ->
            val end = starts.getOrNull(i + 1) ?: (starts[i] + 4000)
            val w = r.substringAfter(']').split(' ')
            Triple(starts[i], end, w.mapIndexed { k, s -> starts[i] + k * (end - starts[i]) / w.size to (if (k < w.size - 1) "$s " else s) })
        }
    }

    private fun yrc(l: JSONObject) = timed(l).joinToString("\n") { (at, end, w) ->
        "[$at,${end - at}]" + w.mapIndexed { k, (ms, s) -> "($ms,${(w.getOrNull(k + 1)?.first ?: end) - ms},0)$s" }.joinToString("")
    }

    private fun yaml(l: JSONObject) = "lines:\n" + timed(l).joinToString("") { (at, end, w) ->
        "  - start_ms: $at\n    end_ms: $end\n    text: ${JSONObject.quote(w.joinToString("") { it.second })}\n    words:\n" +
            w.joinToString("") { (ms, s) -> "      - start_ms: $ms\n        text: ${JSONObject.quote(s)}\n" }
    }

    private fun lrclib(q: Map<String, String>) = ok(JSONArray(lyricsAt("lrclib").filter {
        if (q.containsKey("q")) hits(q["q"]!!, "${it.getString("artist")} ${it.getString("title")}")
        else hits(q["track_name"].orEmpty(), it.getString("title")) && hits(q["artist_name"].orEmpty(), it.getString("artist"))
    }.map {
        JSONObject().put("trackName", it.getString("title")).put("artistName", it.getString("artist"))
            .put("duration", it.getInt("duration")).put("syncedLyrics", lrc(it)).put("plainLyrics", plain(it))
            .put("hasWordSync", it.optBoolean("words")).put("lyricsfile", if (it.optBoolean("words")) yaml(it) else JSONObject.NULL)
    }))

    private fun kugou(path: String, q: Map<String, String>): Answer = when (path) {
        "/search" -> ok(JSONObject().put("candidates", JSONArray(lyricsAt("kugou")
            .filter { hits(q["keyword"].orEmpty(), "${it.getString("artist")} ${it.getString("title")}") }.map {
                JSONObject().put("id", "kg-" + it.getString("id")).put("accesskey", "ak-" + it.getString("id").reversed())
                    .put("song", it.getString("title")).put("singer", it.getString("artist")).put("duration", it.getInt("duration") * 1000)
            })))
        "/download" -> lyricsAt("kugou").firstOrNull { "kg-" + it.getString("id") == q["id"] && "ak-" + it.getString("id").reversed() == q["accesskey"] }
            ?.let { ok(JSONObject().put("content", Base64.getEncoder().encodeToString(lrc(it).toByteArray()))) } ?: missing
        else -> missing
    }

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;").replace(":", "&#58;").replace("\n", "&#10;")

    private fun qq(path: String, q: Map<String, String>): Answer = when (path) {
        "/splcloud/fcgi-bin/smartbox_new.fcg" -> ok(JSONObject().put("data", JSONObject().put("song", JSONObject().put("itemlist",
            JSONArray(lyricsAt("qq").filter { hits(q["key"].orEmpty(), "${it.getString("artist")} ${it.getString("title")}") }.map {
                JSONObject().put("mid", "qq" + it.getString("id")).put("name", it.getString("title")).put("singer", it.getString("artist"))
            })))))
        "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> lyricsAt("qq").firstOrNull { "qq" + it.getString("id") == q["songmid"] }
            ?.let { ok(JSONObject().put("retcode", 0).put("lyric", escape(lrc(it)))) } ?: missing
        else -> missing
    }
}
