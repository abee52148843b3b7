/*
 * Jobs 2-5 and 14-16 through the worker against the stand-in web services: search, prepare,
 * related, artist tracks, importMatch, download and /stream.
 */
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * All tests here share one worker. Expected ids and bytes come from the catalogue that
 * Worker.stand serves, read through web.file.
 */
class PlayTest {
    private val w = Worker.shared

    /**
     * Returns the id of each object in a JSON array answer, in order.
     */
    private fun ids(value: String) = JSONArray(value).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    @Test
    fun `search on each source`() {
        // The source parameter picks the service: soundcloud answers sc: ids and youtube answers
        // yt: ids.
        assertEquals(listOf("sc:1003"), ids(w.api("/api/search?q=midnight%20tram&source=soundcloud")))
        assertEquals(listOf("yt:nLights0001"), ids(w.api("/api/search?q=northern%20lights&source=youtube")))
        // NetEase: the paid song last, covers on https
        val ne = JSONArray(w.api("/api/search?q=aurora%20vale&source=netease"))
        assertEquals(listOf("ne:2001", "ne:2002"), ids(ne.toString()))
        assertEquals("https://p1.music.126.net/2001.jpg?param=500y500", ne.getJSONObject(0).getString("cover"))
    }

    @Test
    fun `prepare answers at once`() {
        // Only the immediate ok is checked. The title, artist and duration queries go along with
        // the id.
        assertEquals("""{"ok":true}""", w.api("/api/prepare/sc:1003?title=Midnight%20Tram&artist=Kira%20Lenz&duration=190"))
    }

    @Test
    fun `related tracks by id and by title`() {
        // snippet, beat tape and a 25 s clip left out
        assertEquals(listOf("sc:1003", "sc:1002"), ids(w.api("/api/related?id=sc:1001")))
        // By title and artist, the related list comes without an id. Midnight Tram's own sc:1003
        // is not in it.
        assertEquals(listOf("sc:1001", "sc:1007"), ids(w.api("/api/related?title=Midnight%20Tram&artist=Kira%20Lenz")))
        // Northern Lights by title gives the same list as its id sc:1001 above.
        assertEquals(listOf("sc:1003", "sc:1002"), ids(w.api("/api/related?title=Northern%20Lights&artist=Aurora%20Vale")))
    }

    @Test
    fun `artist tracks`() {
        // the uploader's "Aurora Vale - Glass Harbor" counts, another artist's beat does not
        assertEquals(listOf("sc:1001", "sc:1002", "sc:1005"), ids(w.api("/api/artist/tracks?name=Aurora%20Vale")))
    }

    @Test
    fun `importMatch keeps each item's place`() {
        // The middle item names an artist the catalogue does not have.
        val items = JSONArray().put(JSONObject().put("title", "Northern Lights").put("artist", "Aurora Vale").put("duration", 215))
            .put(JSONObject().put("title", "Lost Signal").put("artist", "Nobody Known").put("duration", 200))
            .put(JSONObject().put("title", "Midnight Tram").put("artist", "Kira Lenz").put("duration", 190))
        val r = w.call("importMatch", JSONObject().put("body", JSONObject().put("items", items).toString()))
        val tracks = JSONObject(r.getString("value")).getJSONArray("tracks")
        assertEquals("sc:1001", tracks.getJSONObject(0).getString("id"))
        // A miss stays null in its slot, so the answer's positions line up with the items sent.
        assertTrue(tracks.isNull(1))
        assertEquals("sc:1003", tracks.getJSONObject(2).getString("id"))
    }

    @Test
    fun `download names the file by the stream used`() {
        // Downloads go into music/ under the worker's dir. The answer's file field is the path
        // that was written.
        val dir = File(w.dir, "music").apply { mkdirs() }
        fun get(id: String, title: String, artist: String, duration: Int) = File(JSONObject(w.call("download", JSONObject()
            .put("id", id).put("dir", dir.path).put("title", title).put("artist", artist).put("duration", duration))
            .getString("value")).getString("file"))
        // HLS segments joined, encrypted HLS → progressive MP3, YouTube m4a, NetEase mp3
        assertArrayEquals(web.file("sc:1001"), get("sc:1001", "Northern Lights", "Aurora Vale", 215).readBytes())
        // The name is the id with : turned into _, plus the extension of the stream used: mp3
        // here.
        assertEquals("sc_1002.mp3", get("sc:1002", "Glass Harbor", "Aurora Vale", 201).also {
            assertArrayEquals(web.file("sc:1002"), it.readBytes()) }.name)
        // The saved bytes equal the 140 file that the catalogue serves for this video.
        assertArrayEquals(web.file("yt:nLights0001/140"), get("yt:nLights0001", "Northern Lights", "Aurora Vale", 215).readBytes())
        assertEquals("ne_2001.mp3", get("ne:2001", "Northern Lights", "Aurora Vale", 215).name)
        // a paid NetEase song: the YouTube video stands in
        val paid = get("ne:2002", "Glass Harbor", "Aurora Vale", 201)
        // The name keeps the requested id ne_2002, while the extension follows the YouTube stream
        // that stood in.
        assertEquals("ne_2002.m4a", paid.name)
        assertArrayEquals(web.file("yt:gHarbor0001/140"), paid.readBytes())
    }

    @Test
    fun `stream from pieces and forwarded, whole and in a range`() {
        // Each id is compared with its source bytes. sc:1003 is served through pieces/ (checked
        // below) and the YouTube video from its 140 file.
        for ((id, body) in listOf("sc:1003" to web.file("sc:1003"), "yt:nLights0001" to web.file("yt:nLights0001/140"))) {
            // The token travels as the t query, since /stream requests here carry no X-Token
            // header.
            val q = "/stream?t=${w.token}&id=$id&n=1&title=x&artist=y&duration=200"
            val whole = w.connect(q)
            assertEquals(200, whole.responseCode)
            assertArrayEquals(body, whole.inputStream.readBytes())
            // An open-ended range from 1000 gives 206 with the rest of the body. The Content-Range
            // end is size-1: for an 81000-byte body, bytes 1000-80999/81000.
            val part = w.connect(q, mapOf("Range" to "bytes=1000-"))
            assertEquals(206, part.responseCode)
            assertEquals("bytes 1000-${body.size - 1}/${body.size}", part.getHeaderField("Content-Range"))
            assertArrayEquals(body.copyOfRange(1000, body.size), part.inputStream.readBytes())
        }
        // Serving sc:1003 left its audio at pieces/sc_1003.audio, named with : as _.
        assertTrue(File(w.dir, "pieces/sc_1003.audio").exists())
        // An id without a known source fails with 502. The reason comes URL-encoded in X-Error, so
        // its Cyrillic text survives the header.
        val bad = w.connect("/stream?t=${w.token}&id=nope")
        assertEquals(502, bad.responseCode)
        assertEquals("Трек больше недоступен", URLDecoder.decode(bad.getHeaderField("X-Error"), "UTF-8"))
    }
}
