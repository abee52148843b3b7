/*
 * The rules Streams rests on, run in this JVM against the stand-in web services: the messages of
 * explain, resolve's fallbacks, and download's retry through another source.
 */
import app.sound.core.Streams
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StreamsTest {
    init { Worker.stand }

    @Test
    fun `explain's messages`() {
        assertEquals("Нет связи с интернетом", Streams.explain(UnknownHostException("api-v2.soundcloud.com")))
        assertEquals("YouTube просит подтвердить, что вы не робот. Смените сеть или выключите VPN",
            Streams.explain(IOException("Sign in to confirm you're not a bot")))
        assertEquals("На NetEase эта песня платная", Streams.explain(IllegalStateException("На NetEase эта песня платная")))
        assertEquals("Трек больше недоступен", Streams.explain(IOException("HTTP 404")))
        assertEquals("Трек больше недоступен", Streams.explain(null))
    }

    @Test
    fun `resolve falls back to a substitute, and to a thin stream last`() {
        // 48 kbps: without title there is no substitute, so the thin stream is used
        assertEquals("yt:mTram00001", Streams.resolve("yt:mTram00001", "", "", 0).from)
        Streams.forget("yt:mTram00001")
        assertEquals("sc:1003", Streams.resolve("yt:mTram00001", "Midnight Tram", "Kira Lenz", 190).from)
        // webm only, nothing to stand in: the source's own reason
        assertEquals("Не нашёл звук у этого видео",
            assertThrows<IOException> { Streams.resolve("yt:sRain00001", "", "", 0) }.message)
    }

    @Test
    fun `download retries through another source when saving fails`() {
        val dest = File(Files.createTempDirectory("dl").toFile(), "x.mp3")
        // the SoundCloud file is too short to be audio; the YouTube video stands in
        assertEquals("yt:gHarbor0001", Streams.download("sc:1010", "Glass Harbor", "Aurora Vale", 199, dest).from)
        assertArrayEquals(web.file("yt:gHarbor0001/140"), dest.readBytes())
    }
}
