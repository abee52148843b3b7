/*
 * The one HTTP client every part of the worker uses, and the NewPipe extractor's downloader.
 * request builds each request; when the environment variable SOUND_WEB is set (for example
 * http://127.0.0.1:8089), every request goes to that base instead, with the original host as its
 * first path segment, so the worker can be pointed at the stand-in web services under stubs/.
 * text, json and bytes fetch a body and throw Status for an answer outside 2xx. pool runs the
 * lyric providers and the segment fetches.
 */
package app.sound.core

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Response

object Http : Downloader() {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    val pool: ExecutorService = Executors.newCachedThreadPool()

    private val web = System.getenv("SOUND_WEB")?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    // An answer outside 2xx.
    class Status(val code: Int) : IOException("HTTP $code")

    fun request(url: String, headers: Map<String, String> = emptyMap()): Request {
        // https://host/path?q → <SOUND_WEB>/host/path?q
        val to = if (web == null || url.startsWith(web)) url
                 else web + "/" + url.substringAfter("://")
        return Request.Builder().url(to).apply { headers.forEach { (k, v) -> header(k, v) } }.build()
    }

    fun bytes(url: String, headers: Map<String, String> = emptyMap()): ByteArray =
        client.newCall(request(url, headers)).execute().use { r ->
            if (!r.isSuccessful) throw Status(r.code)
            r.body!!.bytes()
        }

    fun text(url: String, headers: Map<String, String> = emptyMap()): String =
        bytes(url, headers).toString(Charsets.UTF_8)

    fun json(url: String, headers: Map<String, String> = emptyMap()) = JSONObject(text(url, headers))

    // The extractor's requests go through the same client.
    override fun execute(req: org.schabi.newpipe.extractor.downloader.Request): Response =
        client.newCall(request(req.url, req.headers)).execute().use { r ->
            Response(r.code, r.body?.string().orEmpty())
        }
}
