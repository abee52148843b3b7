/*
 * Stand-in for NewPipe Extractor's SearchInfo: fetches the query's results page through the
 * downloader and turns its items into StreamInfoItem values.
 */
package org.schabi.newpipe.extractor.search

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.SearchQueryHandler
import org.schabi.newpipe.extractor.StreamingService
import org.schabi.newpipe.extractor.stream.StreamInfoItem

class SearchInfo(val relatedItems: List<InfoItem>) {
    companion object {
        // Answer: {"items":[{url, name, duration (s), uploader, thumbnails:[{url, height}]}]}
        fun getInfo(service: StreamingService, query: SearchQueryHandler): SearchInfo {
            val items = NewPipe.json(query.url).getJSONArray("items")
            return SearchInfo((0 until items.length()).map { i ->
                val o = items.getJSONObject(i)
                val thumbs = o.optJSONArray("thumbnails")
                StreamInfoItem(o.getString("url"), o.optString("name"), o.optLong("duration", -1),
                    o.optString("uploader"),
                    (0 until (thumbs?.length() ?: 0)).map { thumbs!!.getJSONObject(it) }
                        .map { Image(it.getString("url"), it.optInt("height")) })
            })
        }
    }
}
