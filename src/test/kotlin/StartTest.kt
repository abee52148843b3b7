/*
 * Job 1: the start. The token line, the PORT line, the end on EOF, and 403 without the token.
 */
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Each test starts its own worker instead of the shared one, to watch the process start and end.
 */
class StartTest {
    @Test
    fun `starts on a token, answers, and ends on EOF`() {
        // Worker writes the default token line and reads PORT n. A port above 0 shows that the
        // line arrived.
        val w = Worker()
        assertTrue(w.port > 0)
        // A wrong token gets 403 both on /call and on /stream.
        assertEquals(403, w.call("api", JSONObject().put("path", "/api/search"), "wrong-token-0123456789").getInt("status"))
        assertEquals(403, w.connect("/stream?t=wrong-token-0123456789&id=sc:1001").responseCode)
        // An empty search query answers an empty list, not an error.
        assertEquals("[]", w.api("/api/search?q=&source=youtube"))
        // An unknown api path answers ok false with an error text, not an HTTP failure.
        val unknown = w.call("api", JSONObject().put("path", "/api/nope"))
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("Неизвестный запрос", unknown.getString("error"))
        // Closing stdin ends the process within the 10 s that stop waits.
        assertTrue(w.stop())
    }

    @Test
    fun `a short token ends it before any PORT line`() {
        // A too-short token makes the worker exit before writing PORT. readLine then gets null, so
        // port stays 0, and the exit code is not zero.
        val w = Worker("short")
        assertEquals(0, w.port)
        assertTrue(w.process.waitFor(10, TimeUnit.SECONDS))
        assertTrue(w.process.exitValue() != 0)
    }
}
