/*
 * Searches YouTube through the NewPipe extractor and picks a playable audio stream for a chosen
 * video. Each public call runs start first, so NewPipe is set up once with the Http downloader,
 * Russian localization and US content country. search turns result items into Song values keyed
 * "yt:" plus the video id. audio loads a watch page by that id and ranks its audio streams.
 */
package app.sound.core

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object YouTube {

    /**
     * Volatile so the unlocked check sees the write made inside the lock; started is set only
     * after init returns, so a throwing init is retried on the next call.
     */
    @Volatile private var started = false
    fun start() {
        if (started) return
        synchronized(this) {
            if (!started) {
                NewPipe.init(
                    Http,
                    Localization("ru", "RU"),
                    ContentCountry("US")
                )
                started = true
            }
        }
    }

    // Tries YouTube Music songs first, falls back to plain video search.
    fun search(q: String, limit: Int): List<Song> {
        start()
        // Failures of the music query count as empty, but the video query on the next line is
        // unguarded, so its errors reach the caller.
        val quick = runCatching { query(q, "music_songs", limit) }.getOrDefault(emptyList())
        return quick.ifEmpty { query(q, "videos", limit) }
    }

    /**
     * Items whose URL has no 11-character id after "v=" or "youtu.be/" are dropped.
     */
    private val vid = Regex("""(?:v=|youtu\.be/)([A-Za-z0-9_-]{11})""")

    private fun query(q: String, filter: String, limit: Int): List<Song> {
        val svc = ServiceList.YouTube
        val info = SearchInfo.getInfo(
            svc, svc.searchQHFactory.fromQuery(q, listOf(filter), "")
        )
        val music = filter == "music_songs"
        return info.relatedItems
            .filterIsInstance<StreamInfoItem>()
            .mapNotNull { e ->
                val id = vid.find(e.url)?.groupValues?.get(1) ?: return@mapNotNull null
                // Negative durations become 0, so a 25-second clip is skipped and a 32-second one
                // kept.
                val dur = e.duration.toInt().coerceAtLeast(0)
                // Skip very short clips; unknown duration (0) is kept.
                if (dur in 1..31) return@mapNotNull null
                val raw = e.thumbnails.maxByOrNull { it.height }?.url ?: ""
                // Ask for a larger square cover instead of the thumbnail size.
                val cover = raw.replace(Regex("=w\\d+-h\\d+[^&]*$"), "=w544-h544")
                val chan = e.uploaderName.orEmpty().removeSuffix(" - Topic")
                // Video titles are handed to split together with the channel name.
                val (title, artist) = if (music) (e.name.orEmpty() to chan)
                                      else split(e.name.orEmpty(), chan)
                Song("yt:$id", title, artist, "", dur, cover.secure())
            }
            .take(limit)
    }

    /**
     * webm is true for every format whose suffix is not m4a.
     */
    class Audio(val url: String, val agent: String, val kbps: Int, val webm: Boolean)

    // Stream URLs are tied to the client that requested them, so match its user agent.
    private fun agentFor(u: String): String = when {
        "c=IOS" in u ->
            "com.google.ios.youtube/20.10.4 (iPhone16,2; U; CPU iOS 18_3_2 like Mac OS X;)"
        "c=ANDROID" in u ->
            "com.google.android.youtube/20.10.38 (Linux; U; Android 11) gzip"
        else ->
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"
    }

    fun audio(raw: String, webmToo: Boolean): Audio {
        start()
        val url = "https://www.youtube.com/watch?v=$raw"
        val extractor = ServiceList.YouTube.getStreamExtractor(url).apply { fetchPage() }
        val streams = extractor.audioStreams
            .filter { it.isUrl && it.format != null }
            .map { s -> Audio(s.content, agentFor(s.content), s.averageBitrate, s.format!!.suffix != "m4a") }
            .filter { webmToo || !it.webm }
        // With m4a at 128 and webm at 160, the m4a wins; with only m4a at 48 and webm at 160, the
        // webm wins.
        val sane = streams.filter { it.kbps >= 96 }
        // Prefer m4a of decent bitrate, then any decent one, then anything at all.
        return sane.filter { !it.webm }.maxByOrNull { it.kbps }
            ?: sane.maxByOrNull { it.kbps }
            ?: streams.maxByOrNull { it.kbps }
            ?: error("Не нашёл звук у этого видео")
    }
}
