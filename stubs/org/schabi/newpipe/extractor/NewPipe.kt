/*
 * Stand-in for the NewPipe Extractor library, which no package registry here serves: only the
 * members the worker's YouTube.kt calls. NewPipe.init keeps the downloader that every request of
 * the stand-in goes through; ServiceList.YouTube builds search queries and stream extractors that
 * fetch https://www.youtube.com/results and /watch and read the JSON the stand-in web services
 * (stubs/web) answer there.
 */
package org.schabi.newpipe.extractor

import java.io.IOException
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.localization.ContentCountry
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.stream.StreamExtractor

object NewPipe {
    lateinit var downloader: Downloader
    var localization = Localization("en", "GB")
    var country = ContentCountry("GB")

    fun init(d: Downloader, l: Localization, c: ContentCountry) {
        downloader = d; localization = l; country = c
    }

    // GET through the downloader; the answer must be 200 and JSON.
    internal fun json(url: String): JSONObject {
        val r = downloader.execute(Request("GET", url, mapOf("Accept-Language" to localization.languageCode)))
        if (r.responseCode != 200) throw IOException("HTTP ${r.responseCode} for $url")
        return JSONObject(r.responseBody)
    }
}

class Image(val url: String, val height: Int)

open class InfoItem(val url: String, val name: String?)

class SearchQueryHandler(val url: String)

class SearchQueryHandlerFactory {
    fun fromQuery(query: String, filters: List<String>, sort: String) = SearchQueryHandler(
        "https://www.youtube.com/results?search_query=" + java.net.URLEncoder.encode(query, "UTF-8") +
            "&sp=" + filters.joinToString(",") + "&gl=" + NewPipe.country.code)
}

class StreamingService {
    val searchQHFactory = SearchQueryHandlerFactory()
    fun getStreamExtractor(url: String) = StreamExtractor(url)
}

object ServiceList {
    val YouTube = StreamingService()
}
