/*
 * Runs a worker that reads a token from the first stdin line, serves HTTP on a loopback port
 * chosen by the OS, prints that port, and exits when stdin reaches EOF. The /call context reads a
 * JSON request, dispatches on its method to Api or Streams, and replies with {ok, value} or
 * {ok:false, error}. The /stream context serves audio with Range support, either from a file built
 * under pieces/ or by forwarding 1 MB range requests to the source URL. Both contexts check the
 * token, and /stream shares the chosen map so that repeated requests keep the stream picked for an
 * id and n.
 */
import app.sound.core.Api
import app.sound.core.Http
import app.sound.core.Streams
import app.sound.core.enc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.HashMap
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Воркер: в stdout уходит только строка "PORT <n>", дальше весь
 * обмен JSON-ом по loopback-HTTP. EOF на stdin = выход.
 */
fun main(args: Array<String>) {
    val stdin = System.`in`.bufferedReader()
    // EOF on stdin gives null, and a line shorter than 16 characters is rejected; either case
    // aborts before the server starts.
    val token = stdin.readLine()?.takeIf { it.length >= 16 } ?: error("no token")
    val work = File(args[0]).apply { mkdirs() }
    Api.store = File(work, "answers")
    val pieces = File(work, "pieces").apply {
        deleteRecursively(); mkdirs()            // буферы прошлой сессии - вон
    }

    // Port 0 makes the OS pick a free port, and binding to loopback keeps the server reachable
    // from this machine only.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Handlers block for whole downloads, so a cached pool gives each exchange its own thread
    // instead of queuing behind one.
    server.executor = Executors.newCachedThreadPool()

    server.createContext("/call") { ex ->
        try {
            // A missing header yields null, which never equals the token, so the request gets 403
            // with no body.
            if (ex.requestHeaders.getFirst("X-Token") != token) {
                ex.sendResponseHeaders(403, -1); return@createContext
            }
            val req = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val a = req.optJSONObject("args") ?: JSONObject()
            val out = when (req.getString("method")) {
                "api" -> Api.get(a.getString("path"))
                "download" -> {
                    // Расширение - по выбранному потоку; если скачался другой
                    // формат, файл переименовывается под него.
                    val id = a.getString("id")
                    val stem = id.replace(':', '_')
                    val dir = File(a.getString("dir"))
                    val st = Streams.resolve(
                        id, a.optString("title"), a.optString("artist"),
                        a.optInt("duration"),
                    )
                    // For example, id "ab:x1" with an MPEG stream gives dir/ab_x1.mp3.
                    var dest = File(dir, stem + "." + (if (st.mpeg) "mp3" else "m4a"))
                    val used = Streams.download(
                        id, a.optString("title"), a.optString("artist"),
                        a.optInt("duration"), dest,
                    )
                    if (used.mpeg != st.mpeg) {
                        val renamed = File(dir, stem + "." + (if (used.mpeg) "mp3" else "m4a"))
                        if (dest.renameTo(renamed)) dest = renamed
                    }
                    JSONObject().put("file", dest.path).toString()
                }
                "importMatch" -> Api.importMatch(a.getString("body"))
                else -> throw IllegalArgumentException("unknown method")
            }
            send(ex, JSONObject().put("ok", true).put("value", out))
        } catch (t: Throwable) {
            // A message is passed through only if it contains a Cyrillic lowercase letter in а..я;
            // otherwise Streams.explain builds the text.
            val msg = t.message?.takeIf { it.any { ch -> ch in 'а'..'я' } }
                ?: Streams.explain(t as? Exception)
            System.err.println("${t.javaClass.simpleName}: ${t.message}")
            // Sending can fail if the response was already started; the failure is swallowed so
            // that close still runs.
            try { send(ex, JSONObject().put("ok", false).put("error", msg)) } catch (_: Throwable) {}
        } finally {
            ex.close()
        }
    }

    // Отдаёт трек плееру с поддержкой Range: либо из собранного файла в
    // pieces/, либо последовательными заборами по 1МБ с источника.
    server.createContext("/stream") { ex ->
        var sent = false                       // заголовки ответа уже отправлены
        // sent is set before the headers go out so the catch block never tries a second status;
        // length is end-start+1, so start 100 and end 199 give 100 bytes.
        fun head(type: String, range: MatchResult?, start: Long, total: Long, end: Long) {
            ex.responseHeaders.add("Content-Type", type)
            ex.responseHeaders.add("Accept-Ranges", "bytes")
            range?.let { ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total") }
            sent = true
            ex.sendResponseHeaders(if (range != null) 206 else 200, end - start + 1)
        }
        try {
            // A parameter without '=' maps to an empty string, so "a=1&b" gives {a=1, b=}.
            val q = (ex.requestURI.rawQuery ?: "").split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
            if (q["t"] != token) { ex.sendResponseHeaders(403, -1); return@createContext }
            // A missing id makes getValue throw, and a malformed id fails require; both end as 502
            // through the catch block.
            val id = q.getValue("id"); require(Regex("^[a-z]{2}:[A-Za-z0-9_-]{1,64}$").matches(id))
            val other = q["other"] == "1"

            // Only "bytes=N-" and "bytes=N-M" match; a suffix range such as "bytes=-500" finds
            // nothing and is served as a full 200 from byte 0.
            val range = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
            val start = range?.groupValues?.get(1)?.toLong() ?: 0L
            val endHint = range?.groupValues?.get(2)?.toLongOrNull()

            // Версия фиксируется за ссылкой (id+n): повторные запросы
            // получают байты той же версии.
            val key = "$id/${q["n"]}"
            // Handlers run on several threads, so the map is locked, and resolve runs under that
            // lock, which serializes first requests. The size check runs before insertion, so the
            // map reaches 101 entries and then restarts with the new one.
            val st: Streams.Stream = synchronized(chosen) {
                chosen.getOrPut(key) {
                    Streams.resolve(id, q["title"] ?: "", q["artist"] ?: "",
                        q["duration"]?.toDoubleOrNull()?.toInt() ?: 0, other).also {
                        if (chosen.size > 100) chosen.clear()   // потолок размера
                    }
                }
            }
            val type = if (st.mpeg) "audio/mpeg" else "audio/mp4"

            // Поток из звеньев: собираем его в файл в pieces/ и отдаём оттуда по Range.
            if (st.pieces.isNotEmpty()) {
                val piece = File(pieces, st.from.replace(':', '_') + ".audio")
                // Заготовку держим под локом, чтоб параллельные Range не
                // собирали один файл дважды, и прибираем старьё: остаются
                // 12 самых свежих файлов.
                synchronized(piece.path.intern()) {
                    if (!piece.exists()) {
                        // This keeps the 12 newest existing files, and the new save makes 13.
                        pieces.listFiles()?.sortedByDescending { it.lastModified() }
                            ?.drop(12)?.forEach { it.delete() }
                        Streams.save(st, piece)
                    }
                }
                val total = piece.length()
                // The end is clamped to the last byte: with total 5000, both "bytes=0-" and
                // "bytes=0-99999" give 4999.
                val end = minOf(endHint ?: (total - 1), total - 1)
                head(type, range, start, total, end)
                RandomAccessFile(piece, "r").use { raf ->
                    raf.seek(start)
                    val b = ByteArray(64 * 1024); var rem = end - start + 1
                    while (rem > 0) {
                        // Each read takes at most the remaining count, and -1 (EOF) stops early.
                        val n = raf.read(b, 0, minOf(rem, b.size.toLong()).toInt())
                        if (n < 0) break
                        ex.responseBody.write(b, 0, n); rem -= n
                    }
                }
                return@createContext
            }

            // Чанки до 1МБ, строго последовательно, в один поток ответа.
            var pos = start; var end = endHint
            do {
                // Each chunk covers at most 1,048,576 bytes inclusive: pos 0 asks for 0-1048575,
                // unless a smaller end applies.
                val pick = minOf(end ?: (pos + 1_048_575), pos + 1_048_575)
                Http.client.newCall(Http.request(st.url, mapOf(
                    "User-Agent" to st.agent, "Range" to "bytes=$pos-$pick"))).execute().use { r ->
                    if (r.code != 206) throw Http.Status(r.code)
                    // The total is the part of Content-Range after '/', for example 5000 in "bytes
                    // 0-999/5000".
                    val total = r.header("Content-Range")!!.substringAfter('/').toLong()
                    // Заголовки шлём перед первым телом, когда известен полный размер.
                    if (!sent) {
                        // The first chunk fixes end, clamped to the total, and that value also
                        // bounds the loop.
                        end = minOf(end ?: (total - 1), total - 1)
                        head(type, range, start, total, end!!)
                    }
                    val copied = r.body!!.byteStream().copyTo(ex.responseBody)
                    // A zero-length body would leave pos unchanged and loop forever, so it is
                    // treated as an error.
                    if (copied == 0L) throw IOException("empty")
                    pos += copied
                }
            } while (pos <= end!!)
        } catch (t: Throwable) {
            // Once headers are out, the only way to signal failure is to close the exchange.
            if (!sent) {                   // заголовки ещё не ушли - можно ответить ошибкой
                System.err.println("stream: ${t.javaClass.simpleName}: ${t.message}")
                // Причина ошибки уходит в заголовке X-Error.
                try {
                    ex.responseHeaders.add("X-Error", enc(Streams.explain(t as? Exception)))
                    ex.sendResponseHeaders(502, -1)
                } catch (_: Throwable) { }
            }
        } finally {
            ex.close()
        }
    }

    server.start()
    // The parent learns the port from this line, and flushing makes it arrive at once even when
    // stdout is a pipe.
    println("PORT ${server.address.port}")
    System.out.flush()

    // EOF на stdin - выход.
    while (stdin.readLine() != null) { }
    // The pool's threads are non-daemon, so returning from main would not end the JVM.
    kotlin.system.exitProcess(0)
}

/**
 * Keys are "id/n"; with n absent the key becomes "id/null". Access is only under
 * synchronized(chosen).
 */
private val chosen = HashMap<String, Streams.Stream>()

/**
 * Sends 200 with an exact Content-Length, and use closes the body after the write.
 */
private fun send(ex: HttpExchange, body: JSONObject) {
    val b = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(200, b.size.toLong())
    ex.responseBody.use { it.write(b) }
}
