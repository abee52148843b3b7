/*
 * Stand-in for NewPipe Extractor's stream types: a search hit (StreamInfoItem), and the extractor
 * of one video, whose fetchPage reads the watch page's JSON through the downloader and lists the
 * audio streams in it.
 */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe

class StreamInfoItem(url: String, name: String?, val duration: Long, val uploaderName: String?,
                     val thumbnails: List<Image>) : InfoItem(url, name)

enum class MediaFormat(val suffix: String) { M4A("m4a"), WEBMA("webm") }

class AudioStream(val content: String, val isUrl: Boolean, val format: MediaFormat?, val averageBitrate: Int)

class StreamExtractor(val url: String) {
    var audioStreams: List<AudioStream> = emptyList()
        private set

    // Answer: {"audio":[{url, suffix, bitrate (kbps)}]}
    fun fetchPage() {
        val audio = NewPipe.json(url).getJSONArray("audio")
        audioStreams = (0 until audio.length()).map { audio.getJSONObject(it) }.map { a ->
            AudioStream(a.getString("url"), true,
                MediaFormat.values().firstOrNull { it.suffix == a.optString("suffix") }, a.optInt("bitrate"))
        }
    }
}
