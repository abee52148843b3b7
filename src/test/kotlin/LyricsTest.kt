/*
 * Job 13 through the worker against the stand-in web services: lyrics, and the rules that decide
 * which timings are kept and what is cached.
 */
import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LyricsTest {
    private val w = Worker.shared

    private fun lyrics(title: String, artist: String, duration: Int) = JSONObject(w.api("/api/lyrics?title=" +
        java.net.URLEncoder.encode(title, "UTF-8") + "&artist=" + java.net.URLEncoder.encode(artist, "UTF-8") + "&duration=$duration"))

    @Test
    fun `lyrics with word timings`() {
        val l = lyrics("Northern Lights", "Aurora Vale", 215)
        assertTrue(l.getString("synced").startsWith("[00:12.40]Cold wind over the harbor tonight"))
        val first = l.getJSONArray("lines").getJSONObject(0)
        assertEquals(12.4, first.getDouble("at"))
        assertEquals("[12.4,\"Cold \"]", first.getJSONArray("words").getJSONArray(0).toString())
    }

    @Test
    fun `untrusted timings are dropped, and nothing found is not cached`() {
        // slowed + reverb; a duration that drifts from the only provider's; stamps that mostly repeat
        for ((title, artist, duration) in listOf(Triple("Northern Lights (slowed + reverb)", "Aurora Vale", 260),
                Triple("Midnight Tram", "Kira Lenz", 230), Triple("Static Rain", "Kira Lenz", 240))) {
            val l = lyrics(title, artist, duration)
            assertEquals("", l.getString("synced"), title)
            assertTrue(l.isNull("lines"))
            assertTrue(l.getString("plain").isNotEmpty())
        }
        // QQ Music's text comes escaped
        assertTrue(lyrics("Glass Harbor", "Aurora Vale", 201).getString("synced").contains("Don't say the \"harbor\""))
        val answers = File(w.dir, "answers")
        val before = answers.list()!!.size
        val none = lyrics("Nothing Here", "Nobody", 100)
        assertEquals("""{"synced":"","provider":"","plain":""}""", none.toString())
        assertEquals(before, answers.list()!!.size)
    }
}
