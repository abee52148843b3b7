/*
 * Jobs 6-12 through the worker against the stand-in web services: artist cards, similar artists,
 * new releases, covers and playlist import.
 */
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * All tests here share one worker process, with one cache dir and one token.
 */
class ArtistsTest {
    private val w = Worker.shared

    /**
     * Collects one string field from each object of a JSON array answer, keeping the array's
     * order.
     */
    private fun names(value: String, field: String = "name") =
        JSONArray(value).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString(field) } }

    @Test
    fun `artist cards from search, related and the popular list`() {
        // Search answers artist cards with a numeric id and a picture URL, here those of artist
        // 101.
        val found = JSONArray(w.api("/api/artists/search?q=aurora")).getJSONObject(0)
        assertEquals(101, found.getInt("id"))
        assertEquals("https://e-cdns-images.dzcdn.net/images/artist/101/500x500.jpg", found.getString("picture"))
        // related takes either a numeric id or a name. By name, Coldplay gives Daft Punk and
        // Linkin Park.
        assertEquals(listOf("Kira Lenz", "Mia Stone"), names(w.api("/api/artists/related?id=101")))
        assertEquals(listOf("Daft Punk", "Linkin Park"), names(w.api("/api/artists/related?name=Coldplay")))
        // The suggested list is compared as a set, so only which names appear is fixed, not their
        // order.
        assertEquals(setOf("Кино", "Сплин", "Coldplay", "Daft Punk", "Linkin Park", "Nirvana", "Metallica"),
            names(w.api("/api/artists/suggested")).toSet())
    }

    @Test
    fun `similar artists scored against the best`() {
        // Scores are relative to the best match: the top artist scores 1 and Mia Stone 0.5. Limit
        // caps the count, so limit=1 leaves one.
        val a = JSONArray(w.api("/api/artists/similar?name=Aurora%20Vale&limit=5"))
        assertEquals("""[{"score":1,"name":"Kira Lenz"},{"score":0.5,"name":"Mia Stone"}]""", a.toString())
        assertEquals(1, JSONArray(w.api("/api/artists/similar?name=Aurora%20Vale&limit=1")).length())
    }

    @Test
    fun `releases of the window matched to playable songs`() {
        val out = JSONArray(w.api("/api/releases?name=Aurora%20Vale&days=60"))
        // Only releases inside the 60-day window that matched a playable song remain, answered
        // with their sc: ids.
        assertEquals(listOf("sc:1001", "sc:1002"), names(out.toString(), "id"))
        // released is a yyyy-MM-dd date, here 12 days before today, which falls inside the 60-day
        // window.
        assertEquals(LocalDate.now().minusDays(12).toString(), out.getJSONObject(0).getString("released"))
        // A longer name that merely begins with Aurora Vale gives an empty array, not that
        // artist's releases.
        assertEquals("[]", w.api("/api/releases?name=Aurora%20Valentine%20Orchestra&days=60"))
    }

    @Test
    fun `cover from iTunes, else Deezer`() {
        // The title's (Official Video) does not stop the iTunes lookup. The answer is the 600x600
        // artwork URL.
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/Music301/600x600bb.jpg",
            JSONObject(w.api("/api/cover?title=Northern%20Lights%20(Official%20Video)&artist=Aurora%20Vale")).getString("cover"))
        // When iTunes gives no cover, the Deezer album cover at 1000x1000 is used.
        assertEquals("https://e-cdns-images.dzcdn.net/images/cover/301/1000x1000.jpg",
            JSONObject(w.api("/api/cover?title=Glass%20Harbor&artist=Aurora%20Vale")).getString("cover"))
    }

    @Test
    fun `playlist import from each service, then matching`() {
        // A SoundCloud set answers a title and items. Each item holds a track object whose id
        // keeps the set's order.
        val set = JSONObject(w.api("/api/import/list?url=https://soundcloud.com/vale_official/sets/harbor-nights"))
        assertEquals("Harbor Nights", set.getString("title"))
        // the third track came as {"id"} alone
        assertEquals(listOf("sc:1001", "sc:1003", "sc:1002"),
            set.getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("track").getString("id") } })
        // The playlist URL arrives percent-encoded in the query and is still recognised.
        val spotify = JSONObject(w.api("/api/import/list?url=https%3A%2F%2Fopen.spotify.com%2Fplaylist%2F5Ev3nIngMix0a1b2c3d4e5"))
        assertEquals("Evening Mix", spotify.getString("title"))
        // A Spotify track with several artists gets them joined with ", " in one string.
        assertEquals("Aurora Vale, Mia Stone", spotify.getJSONArray("items").getJSONObject(0).getString("artist"))
        // Deezer album links may carry a language segment such as /en/.
        val album = JSONObject(w.api("/api/import/list?url=https://www.deezer.com/en/album/301"))
        assertEquals(listOf("Northern Lights", "Glass Harbor", "Paper Moon"), names(album.getJSONArray("items").toString(), "title"))
        // An unsupported host fails inside a 200 answer whose error field holds the text.
        val other = w.call("api", JSONObject().put("path", "/api/import/list?url=https://example.com/sets/x"))
        assertEquals("Такая ссылка не поддерживается", other.getString("error"))

        // importMatch takes the import answer as body and returns a JSON string in value. Its
        // tracks array keeps each item's place: Evening Mix's third item has no match and is null.
        val matched = JSONObject(w.call("importMatch", JSONObject().put("body", spotify.toString())).getString("value"))
            .getJSONArray("tracks")
        assertEquals("sc:1001", matched.getJSONObject(0).getString("id"))
        assertEquals("sc:1003", matched.getJSONObject(1).getString("id"))
        assertTrue(matched.isNull(2))
    }
}
