/*
 * The rules Match applies to every search, substitute and import: title cleaning, the first
 * artist, similarity, the best candidate, standing in, and what counts as listenable.
 */
import app.sound.core.Match
import app.sound.core.Song
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MatchTest {
    private fun song(title: String, artist: String, duration: Int, id: String = title) = Song(id, title, artist, "", duration, "")

    @Test
    fun `titles and artists are cleaned`() {
        assertEquals("Song", Match.cleanTitle("Song (Official Video) [HD].mp3"))
        assertEquals("Track", Match.cleanTitle("Track feat. Someone Else"))
        assertEquals("Song", Match.cleanTitle("Song slowed + reverb"))
        assertEquals("A", Match.firstArtist("A feat. B, C"))
        assertEquals("A", Match.firstArtist("A x B"))
        assertEquals("", Match.firstArtist("  "))
    }

    @Test
    fun `similarity`() {
        assertEquals(0.8, Match.like("abc", "abcd"))
        assertEquals(1.0, Match.like("Hello, Ёлка!", "hello елка"))
        assertEquals(2.0 * 4 / 11, Match.like("hello", "yellow"), 1e-9)
        assertEquals(0.0, Match.like("", "x"))
    }

    @Test
    fun `best skips other versions, other artists and other lengths`() {
        val remix = song("Northern Lights (Club Remix)", "Aurora Vale", 215)
        val other = song("Northern Lights", "Someone Else", 300)
        val long = song("Northern Lights", "Aurora Vale", 250)
        assertNull(Match.best(listOf(remix, other, long), "Northern Lights", "Aurora Vale", 215))
        // a near-exact title of the same length forgives the artist
        val same = song("Northern Lights", "Someone Else", 217)
        assertEquals(same, Match.best(listOf(remix, other, long, same), "Northern Lights", "Aurora Vale", 215))
        // the remix counts when it is what was asked for
        assertEquals(remix, Match.best(listOf(other, long, same, remix), "Northern Lights (Club Remix)", "Aurora Vale", 215))
    }

    @Test
    fun `stands in strictly and loosely`() {
        val c = song("Aurora Vale - Northern Lights", "Aurora Vale", 216)
        assertTrue(Match.standsIn(c, "Northern Lights", "Aurora Vale", 215, true))
        assertFalse(Match.standsIn(c, "Northern Lights", "Aurora Vale", 226, true))
        assertTrue(Match.standsIn(c, "Northern Lights", "Aurora Vale", 226, false))
        // a music video runs longer than the record
        assertTrue(Match.standsIn(c, "Northern Lights (Official Video)", "Aurora Vale", 260, true))
        assertFalse(Match.standsIn(song("Northern Lights (Live)", "Aurora Vale", 215), "Northern Lights", "Aurora Vale", 215, true))
        // "live" inside a name is no live version
        assertTrue(Match.standsIn(song("Oliver Tree - Life Goes On", "Oliver Tree", 160), "Life Goes On", "Oliver Tree", 160, true))
        assertFalse(Match.standsIn(song("Northern Lights", "Aurora Vale", 400), "Northern Lights", "Aurora Vale", 215, false))
        // loosely, the same length stands in for another artist
        assertTrue(Match.standsIn(song("Northern Lights", "Someone Else", 219), "Northern Lights", "Aurora Vale", 215, false))
    }

    @Test
    fun `listenable by length and title`() {
        assertFalse(Match.listenable(song("Song", "A", 49)))
        assertTrue(Match.listenable(song("Song", "A", 50)))
        assertTrue(Match.listenable(song("Song", "A", 420)))
        assertFalse(Match.listenable(song("Song", "A", 421)))
        assertFalse(Match.listenable(song("Aurora Vale type beat", "A", 150)))
    }
}
