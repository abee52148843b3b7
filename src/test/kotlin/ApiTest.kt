/*
 * The rules Api rests on: which paths it serves, what its cache keeps and for how long, the text
 * of a failed search, and which playlist links it reads.
 */
import app.sound.core.Api
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Runs Api inside this JVM through Api.handles and Api.get, and also through Worker processes that
 * each keep their own cache dir.
 */
class ApiTest {
    /**
     * Reading the lazy Worker.stand starts the web services once. Api.get here then reaches them
     * through Http at the SOUND_WEB base.
     */
    init { Worker.stand }

    @Test
    fun `handles its own paths`() {
        // handles accepts prepare with an id, similar artists and lyrics. It refuses lyrics with
        // own=1, a longer word that only begins with search, and prepare without an id.
        assertTrue(Api.handles("/api/prepare/sc:1"))
        assertTrue(Api.handles("/api/artists/similar?name=x"))
        assertTrue(Api.handles("/api/lyrics?title=x"))
        assertFalse(Api.handles("/api/lyrics?title=x&own=1"))
        assertFalse(Api.handles("/api/searching"))
        assertFalse(Api.handles("/api/prepare"))
    }

    @Test
    fun `the cache keeps what is found, from disk until its ttl`() {
        // Both workers use this one dir, so b finds what a wrote under answers/.
        val dir = Files.createTempDirectory("cache").toFile()
        val cover = "/api/cover?title=Northern%20Lights&artist=Aurora%20Vale"
        val a = Worker(dir = dir)
        a.api(cover)
        // A cover that is not found answers an empty string. The single() check below shows it
        // leaves no file.
        assertEquals("""{"cover":""}""", a.api("/api/cover?title=Lost%20Signal&artist=Nobody"))
        // stop closes stdin and waits up to 10 s, so a has exited before its files are read.
        assertTrue(a.stop())
        // only the cover that was found is kept
        val kept = File(dir, "answers").listFiles()!!.single()
        // Overwriting the kept answer shows that b serves it from disk instead of asking the
        // service again.
        kept.writeText("""{"cover":"from disk"}""")
        val b = Worker(dir = dir)
        assertEquals("from disk", JSONObject(b.api(cover)).getString("cover"))
        // Backdating the file by 31 days puts it past the ttl, so b fetches anew and gets the
        // iTunes URL again.
        kept.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        assertEquals("https://is1-ssl.mzstatic.com/image/thumb/Music301/600x600bb.jpg", JSONObject(b.api(cover)).getString("cover"))
        b.stop()
    }

    @Test
    fun `a failed search says why`() {
        // Binding port 0 and closing the socket at once gives a local port where nothing listens,
        // so connecting there is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // A refused connection must give the no-connection message. A server that answers under a
        // path prefix it does not serve must give the search-failed one.
        for ((web, error) in listOf("http://127.0.0.1:$closed" to "Нет связи с интернетом",
                System.getenv("SOUND_WEB") + "/nowhere" to "Поиск не удался")) {
            val w = Worker(sound = web)
            // A failed search comes back as a call whose error field carries the text.
            assertEquals(error, w.call("api", JSONObject().put("path", "/api/search?q=x&source=soundcloud")).getString("error"))
            w.stop()
        }
    }

    @Test
    fun `playlist links`() {
        // SoundCloud links are read without a scheme and from the mobile host. Spotify links may
        // carry a locale segment and a si query, and Deezer links may have a bare host.
        assertEquals("Harbor Nights", JSONObject(Api.get("/api/import/list?url=m.soundcloud.com/vale_official/sets/harbor-nights")).getString("title"))
        assertEquals("Tram Lines", JSONObject(Api.get("/api/import/list?url=https://open.spotify.com/intl-de/album/7TramL1nes0a1b2c3d4e5f?si=1")).getString("title"))
        assertEquals("Night Drive", JSONObject(Api.get("/api/import/list?url=deezer.com/playlist/9001")).getString("title"))
        // A SoundCloud track link, not a set, is refused with IllegalArgumentException and this
        // message.
        assertEquals("Такая ссылка не поддерживается",
            assertThrows<IllegalArgumentException> { Api.get("/api/import/list?url=https://soundcloud.com/vale_official/harbor") }.message)
        // A Deezer album that the services do not know fails as IOException with its own message.
        assertEquals("Плейлист не прочитался",
            assertThrows<java.io.IOException> { Api.get("/api/import/list?url=https://www.deezer.com/album/999") }.message)
    }
}
