/*
 * The Range edges of /stream, from a file built under pieces/ and forwarded from the source.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MainTest {
    private val w = Worker.shared

    private fun get(id: String, range: String) = w.connect("/stream?t=${w.token}&id=$id&n=2", mapOf("Range" to range))

    @Test
    fun `range edges`() {
        val open = get("sc:1001", "bytes=80000-")
        assertEquals(206, open.responseCode)
        assertEquals("bytes 80000-80999/81000", open.getHeaderField("Content-Range"))
        assertEquals(1000, open.inputStream.readBytes().size)
        // past the end: clamped to the last byte, in both ways of serving
        assertEquals("bytes 80500-80999/81000", get("sc:1001", "bytes=80500-99999").getHeaderField("Content-Range"))
        assertEquals("bytes 1299000-1299999/1300000", get("yt:nLights0001", "bytes=1299000-2000000").getHeaderField("Content-Range"))
        // a suffix range is served whole
        val suffix = get("sc:1001", "bytes=-500")
        assertEquals(200, suffix.responseCode)
        assertEquals(81000, suffix.inputStream.readBytes().size)
    }
}
