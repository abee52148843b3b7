/*
 * Test harness: starts the stand-in web services (stubs/web) on the port that SOUND_WEB names,
 * and the worker as its parent program does: a child process fed a token line on stdin that
 * answers "PORT n", then talks to it over /call and /stream.
 */
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class Worker(
    val token: String = "test-token-0123456789",
    val dir: File = Files.createTempDirectory("worker").toFile(),
    sound: String? = null,                     // another SOUND_WEB for this worker
) {
    val process: Process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("java.class.path"), "MainKt", dir.path)
        .apply { sound?.let { environment()["SOUND_WEB"] = it } }
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val out = process.inputStream.bufferedReader()
    val port: Int

    init {
        stand
        process.outputStream.write((token + "\n").toByteArray()); process.outputStream.flush()
        port = out.readLine()?.removePrefix("PORT ")?.toInt() ?: 0
    }

    fun connect(path: String, headers: Map<String, String> = emptyMap()) =
        (URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection).apply {
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }

    fun call(method: String, args: JSONObject, token: String = this.token): JSONObject {
        val c = connect("/call", mapOf("X-Token" to token)).apply { doOutput = true }
        c.outputStream.use { it.write(JSONObject().put("method", method).put("args", args).toString().toByteArray()) }
        if (c.responseCode != 200) return JSONObject().put("status", c.responseCode)
        return JSONObject(c.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    // The value of a successful api call; a failure is the test's failure.
    fun api(path: String): String = call("api", JSONObject().put("path", path)).let {
        check(it.optBoolean("ok")) { "$path: $it" }; it.getString("value")
    }

    fun stop(): Boolean {
        process.outputStream.close()
        return process.waitFor(10, TimeUnit.SECONDS)
    }

    companion object {
        // The stand-in web services, started once.
        val stand: com.sun.net.httpserver.HttpServer by lazy {
            web.start(System.getenv("SOUND_WEB")!!.substringAfterLast(':').toInt(), File("stubs/web/catalogue.json"))
        }

        // One worker that the job tests share.
        val shared by lazy { Worker() }
    }
}
