/*
 * Stand-in for the family's Zé server, on 127.0.0.1 at a free port, serving one family from a
 * folder: schedule.json (segment times as ISO instants or offsets from the start such as "+2m",
 * "+90s") and media files named <id>.<ext>. It answers the paths and forms of sync.ZeServer
 * (README), computing every answer from its folder and clock.
 */
package dev.symebex.ze.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class ZeServerStandIn(private val family: File, private val personId: Long = 1) {
    private val started = Instant.now()
    private val random = SecureRandom()
    private val server = run {
        // A request unread after 2 s is dropped, so a TLS handshake sent to this plain server ends
        // at once instead of waiting for the tablet's timeout. Read when the first server starts.
        System.setProperty("sun.net.httpserver.maxReqTime", "2")
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    }

    /** The pairing code, printed when the server starts. */
    val code: String = List(8) { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
    val address: String get() = "http://127.0.0.1:${server.address.port}"

    @Volatile private var key: String? = null
    private var wrongCodes = 0
    val reports = mutableListOf<JSONObject>()

    init {
        server.createContext("/api/link") { answer(it) { link(it) } }
        server.createContext("/api/schedule") { answer(it) { if (known(it)) send(it, 200, schedule().toString().encodeToByteArray()) } }
        server.createContext("/api/report") { answer(it) { if (known(it)) report(it) } }
        server.createContext("/api/media/") { answer(it) { if (known(it)) media(it) } }
    }

    fun start(): ZeServerStandIn = apply {
        server.start()
        println("Zé server stand-in at $address, pairing code $code")
    }

    fun stop() = server.stop(0)

    /** Revokes the tablet's key: every call but link is refused with 401 from now on. */
    fun unlink() {
        key = null
    }

    private fun answer(exchange: HttpExchange, handle: () -> Unit) {
        try {
            handle()
        } catch (failure: Exception) {
            send(exchange, 500, (failure.message ?: "failed").encodeToByteArray())
        } finally {
            exchange.close()
        }
    }

    @Synchronized
    private fun link(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        if (wrongCodes >= TRIES) {
            exchange.responseHeaders.add("Retry-After", WAIT_SECONDS.toString())
            return send(exchange, 429, ByteArray(0))
        }
        if (body.getString("code") != code) {
            wrongCodes++
            return send(exchange, 403, ByteArray(0))
        }
        wrongCodes = 0
        val issued = List(32) { CODE_LETTERS[random.nextInt(CODE_LETTERS.length)] }.joinToString("")
        key = issued
        println("linked: ${body.optString("device")}")
        send(exchange, 200, JSONObject().put("key", issued).put("person_id", personId).toString().encodeToByteArray())
    }

    private fun known(exchange: HttpExchange): Boolean {
        val given = exchange.requestHeaders.getFirst("Authorization")
        val ok = key != null && given == "Bearer $key"
        if (!ok) send(exchange, 401, ByteArray(0))
        return ok
    }

    private fun report(exchange: HttpExchange) {
        val report = JSONObject(exchange.requestBody.readBytes().decodeToString())
        synchronized(reports) { reports += report }
        println(
            "report: change_seq=${report.opt("change_seq")} media=${report.optJSONArray("media_ids")} " +
                "permissions=${report.optJSONObject("permissions")} next_alarm=${report.opt("next_alarm_at")}",
        )
        send(exchange, 204, null)
    }

    private fun media(exchange: HttpExchange) {
        val id = exchange.requestURI.path.substringAfterLast('/')
        val file = mediaFiles().firstOrNull { it.nameWithoutExtension == id } ?: return send(exchange, 404, ByteArray(0))
        val bytes = file.readBytes()
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
        if (from == null || from == 0) return send(exchange, 200, bytes)
        if (from >= bytes.size) return send(exchange, 416, ByteArray(0))
        exchange.responseHeaders.add("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
        send(exchange, 206, bytes.copyOfRange(from, bytes.size))
    }

    /** The schedule as ScheduleJson reads it, built afresh from the folder. */
    fun schedule(): JSONObject {
        val file = JSONObject(File(family, "schedule.json").readText())
        val media = JSONArray()
        val files = mediaFiles()
        for (f in files) {
            val video = f.extension.lowercase() == "mp4"
            media.put(
                JSONObject().put("id", f.nameWithoutExtension.toLong()).put("kind", if (video) "video" else "photo")
                    .put("mime", MIME[f.extension.lowercase()] ?: "application/octet-stream")
                    .put("bytes", f.length()).put("sha256", sha256(f.readBytes())),
            )
        }
        val segments = file.getJSONArray("segments")
        for (i in 0 until segments.length()) {
            val segment = segments.getJSONObject(i)
            for (key in listOf("starts_at", "ends_at")) segment.put(key, instant(segment.getString(key)).toString())
        }
        val now = Instant.now()
        val seq = (File(family, "schedule.json").lastModified() + files.sumOf { it.lastModified() + it.length() }) / 1000
        return JSONObject()
            .put("change_seq", seq)
            .put("generated_at", now.toString())
            .put("server_now", now.toString())
            .put("time_zone", file.optString("time_zone", "America/Sao_Paulo"))
            .put("horizon_end", now.plus(Duration.ofDays(1)).toString())
            .put("media", media)
            .put("segments", segments)
    }

    private fun instant(text: String): Instant {
        if (!text.startsWith("+")) return Instant.parse(text)
        val amount = text.drop(1).dropLast(1).toLong()
        return started.plus(
            when (text.last()) {
                's' -> Duration.ofSeconds(amount)
                'm' -> Duration.ofMinutes(amount)
                'h' -> Duration.ofHours(amount)
                else -> throw IllegalArgumentException("offset $text")
            },
        )
    }

    private fun mediaFiles(): List<File> =
        family.listFiles()?.filter { it.isFile && it.nameWithoutExtension.toLongOrNull() != null }?.sortedBy { it.name }.orEmpty()

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray?) {
        exchange.sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
        body?.takeIf { it.isNotEmpty() }?.let { exchange.responseBody.write(it) }
    }

    private companion object {
        const val CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val TRIES = 5
        const val WAIT_SECONDS = 600
        val MIME = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "mp4" to "video/mp4")

        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
