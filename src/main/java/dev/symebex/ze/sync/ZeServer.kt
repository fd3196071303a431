/*
 * The client of the family's Zé server, over HTTP with org.json. Every call but link sends the key
 * as a Bearer token. Paths: POST /api/link, GET /api/schedule, POST /api/report and
 * GET /api/media/<id>; a 401 on any of the last three means the server no longer knows the tablet.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.clock.Reading
import dev.symebex.ze.schedule.Media
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLException
import org.json.JSONException
import org.json.JSONObject

/** Talks to the Zé server at [server], as the tablet holding [key]. */
class ZeServer(
    private val server: String,
    private val key: String?,
    private val reading: () -> Reading,
) {
    /** Sends the pairing [code] with this [device]'s name. */
    fun link(code: String, device: String): LinkAnswer = try {
        val connection = open("/api/link", "POST")
        send(connection, JSONObject().put("code", code).put("device", device))
        when (connection.responseCode) {
            HttpURLConnection.HTTP_OK -> try {
                val body = JSONObject(text(connection))
                LinkAnswer.Linked(body.getString("key"), body.getLong("person_id"))
            } catch (_: JSONException) {
                LinkAnswer.NotZe
            }
            HttpURLConnection.HTTP_FORBIDDEN -> LinkAnswer.WrongCode
            TOO_MANY -> LinkAnswer.TooMany(connection.getHeaderField("Retry-After")?.trim()?.toLongOrNull())
            in 500..599 -> LinkAnswer.ServerFailed
            else -> LinkAnswer.NotZe
        }
    } catch (_: SSLException) {
        LinkAnswer.NotSecure
    } catch (_: IOException) {
        LinkAnswer.Unreachable
    }

    /** The schedule, with the reading taken when it arrived. */
    fun schedule(): Answer = asking {
        val connection = open("/api/schedule", "GET")
        when (val status = connection.responseCode) {
            HttpURLConnection.HTTP_OK -> text(connection).let { Answer.Text(it, reading()) }
            else -> refused(status)
        }
    }

    /** Tells the server how the tablet stands. */
    fun report(report: Report): Answer = asking {
        val connection = open("/api/report", "POST")
        send(connection, report.toJson())
        when (val status = connection.responseCode) {
            in 200..299 -> Answer.Done.also { connection.inputStream.close() }
            else -> refused(status)
        }
    }

    /**
     * Brings [media] into [part], resuming from what the part already holds; [stop] is checked
     * between chunks, and a stop leaves the part for later.
     */
    fun media(media: Media, part: File, stop: () -> Boolean): Answer = asking {
        val connection = open("/api/media/${media.id}", "GET")
        val held = part.length()
        if (held > 0) connection.setRequestProperty("Range", "bytes=$held-")
        when (val status = connection.responseCode) {
            HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_PARTIAL -> {
                val append = status == HttpURLConnection.HTTP_PARTIAL
                connection.inputStream.use { input ->
                    FileOutputStream(part, append).use { output ->
                        val buffer = ByteArray(CHUNK)
                        while (!stop()) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            try {
                                output.write(buffer, 0, read)
                            } catch (full: IOException) {
                                if (part.usableSpace < read) throw NoRoom()
                                throw full
                            }
                        }
                    }
                }
                Answer.Done
            }
            else -> refused(status)
        }
    }

    private fun open(path: String, method: String): HttpURLConnection =
        (URL(server + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
            key?.let { setRequestProperty("Authorization", "Bearer $it") }
        }

    private fun send(connection: HttpURLConnection, body: JSONObject) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
    }

    private fun text(connection: HttpURLConnection): String =
        connection.inputStream.use { it.readBytes().decodeToString() }

    private fun refused(status: Int): Answer =
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) Answer.Unlinked else Answer.Refused(status)

    private fun asking(call: () -> Answer): Answer = try {
        call()
    } catch (_: IOException) {
        Answer.Unreachable
    }

    private companion object {
        const val TOO_MANY = 429
        const val CHUNK = 64 * 1024
        const val TIMEOUT_MILLIS = 15_000
    }
}
