/*
 * Turns schedule JSON text into a Schedule, and refuses anything malformed by throwing
 * InvalidSchedule. read builds the media table by id first. It then parses the segments, which
 * check their photo and video references against that table, and then checks segment times and ids
 * before assembling the result. The small readers share one rule: a missing key fails, while an
 * explicit null is allowed only where a reader accepts it.
 */
package dev.symebex.ze.schedule

import java.time.DateTimeException
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ScheduleJson {

    @Throws(InvalidSchedule::class)
    fun read(text: String): Schedule {
        // The JSON parser's exception is replaced so that callers only have to catch
        // InvalidSchedule.
        val root = try { JSONObject(text) } catch (_: JSONException) { throw InvalidSchedule("not a JSON object") }

        // associateBy keeps the last entry for a repeated id, so a duplicate media id replaces the
        // earlier one.
        val byId = objects(root, "media").map { mediaOf(it) }.associateBy { it.id }

        val segments = objects(root, "segments").map { segment(it, byId) }
        for (s in segments) {
            // Equal start and end is refused too, so every segment has positive length.
            if (s.start >= s.end) throw InvalidSchedule("a colour ends before it starts")
        }
        // Only neighbours are compared. Because each segment is non-empty, this is enough to keep
        // the whole list sorted and non-overlapping. Touching is allowed: an end of 10:00 followed
        // by a start of 10:00 passes.
        if (segments.zipWithNext().any { (earlier, later) -> earlier.end > later.start })
            throw InvalidSchedule("colours out of order or at the same time")
        if (segments.distinctBy { it.id }.size != segments.size)
            throw InvalidSchedule("two colours with the same id")

        // horizon_end has to be a valid instant but is not kept.
        instant(root, "horizon_end")

        // For media order, suppose segments reference photo 5 and then video 2, and ids 1, 2 and 5
        // are declared. The result is 5, 2, 1. getValue cannot miss, because every reference was
        // already checked against byId.
        return Schedule(
            changeSeq = whole(root, "change_seq"),
            generatedAt = instant(root, "generated_at"),
            serverNow = instant(root, "server_now"),
            zone = zone(root, "time_zone"),
            segments = segments,
            // Referenced media first, in segment order, then the rest of the declared ones.
            media = (segments.flatMap { listOfNotNull(it.photoId, it.videoId) } + byId.keys)
                .distinct().map { byId.getValue(it) },
        )
    }

    private fun segment(o: JSONObject, media: Map<Long, Media>): Segment {
        // event_id has to be a whole number but is not kept.
        whole(o, "event_id")
        return Segment(
            id = text(o, "id"),
            light = oneOf(o, "colour", Light.entries) ?: throw InvalidSchedule("colour"),
            start = instant(o, "starts_at"),
            end = instant(o, "ends_at"),
            // Both text fields must be present as keys; null reads as empty text.
            sentence = words(o, "sentence"),
            placeName = words(o, "place_name"),
            photoId = media(o, "photo_media_id", false, media),
            videoId = media(o, "video_media_id", true, media),
            wayOfGoing = oneOf(o, "way_of_going", WayOfGoing.entries),
            sound = flag(o, "sound"),
            vibration = flag(o, "vibration"),
            pulse = flag(o, "light"),
        )
    }

    private fun mediaOf(o: JSONObject): Media {
        // mime has to be non-blank text but is not kept.
        text(o, "mime")
        // kind accepts only "photo" or "video", and sha256 must be 64 lowercase hex digits.
        return Media(
            id = whole(o, "id"),
            isVideo = when (text(o, "kind")) {
                "photo" -> false
                "video" -> true
                else -> throw InvalidSchedule("kind")
            },
            bytes = whole(o, "bytes"),
            sha256 = digest(o, "sha256"),
        )
    }

    // A missing key is an error; an explicit null reads as null.
    private fun value(o: JSONObject, key: String): Any? {
        if (!o.has(key)) throw InvalidSchedule("$key is missing")
        val v = o.get(key)
        // A JSON null arrives as the JSONObject.NULL marker, and is turned into Kotlin null so
        // readers can branch on it.
        return if (v == JSONObject.NULL) null else v
    }

    /**
     * Null, non-text, empty or whitespace-only values all fail; "  " throws with the key as
     * message.
     */
    private fun text(o: JSONObject, key: String) =
        (value(o, key) as? String)?.takeIf { it.isNotBlank() } ?: throw InvalidSchedule(key)

    // Null or blank reads as empty text.
    private fun words(o: JSONObject, key: String) = when (val v = value(o, key)) {
        null -> ""
        is String -> if (v.isBlank()) "" else v
        else -> throw InvalidSchedule(key)
    }

    /**
     * Only a JSON boolean passes; the text "true" fails.
     */
    private fun flag(o: JSONObject, key: String) = (value(o, key) as? Boolean) ?: throw InvalidSchedule(key)

    private fun whole(o: JSONObject, key: String): Long = wholeOrNull(o, key) ?: throw InvalidSchedule(key)

    private fun wholeOrNull(o: JSONObject, key: String): Long? =
        when (val v = value(o, key)) {
            // Only Int or Long values pass, so a fractional number such as 3.5 fails.
            null -> null
            is Int -> v.toLong()
            is Long -> v
            else -> throw InvalidSchedule(key)
        }

    // A media reference has to name declared media of the expected kind.
    private fun media(o: JSONObject, key: String, video: Boolean, media: Map<Long, Media>): Long? {
        val id = wholeOrNull(o, key)
        // For an undeclared id, media[id]?.isVideo is null, which equals neither boolean, so
        // unknown ids fail just like wrong kinds do. For example, a photo id in video_media_id
        // compares false with true.
        if (id != null && media[id]?.isVideo != video) throw InvalidSchedule("$key is not in media")
        return id
    }

    private fun digest(o: JSONObject, key: String) =
        text(o, key).takeIf { it.matches(sha256) } ?: throw InvalidSchedule(key)

    private fun instant(o: JSONObject, key: String) = try {
        // Membership in years includes both ends; 1969-12-31T23:59:59Z is refused.
        Instant.parse(text(o, key)).also { if (it !in years) throw InvalidSchedule(key) }
    } catch (_: DateTimeException) {
        // Unparsable text lands here, because parse errors are DateTimeExceptions.
        throw InvalidSchedule(key)
    }

    private fun zone(o: JSONObject, key: String) = try {
        // Unknown region ids also raise a DateTimeException.
        ZoneId.of(text(o, key))
    } catch (_: DateTimeException) {
        throw InvalidSchedule(key)
    }

    // Instants outside these bounds are refused.
    private val years = Instant.EPOCH..Instant.parse("9999-01-01T00:00:00Z")

    private fun objects(o: JSONObject, key: String): List<JSONObject> {
        val array = value(o, key) as? JSONArray ?: throw InvalidSchedule(key)
        // Each array entry must be an object; a null or a number anywhere fails the whole list.
        return List(array.length()) { array.opt(it) as? JSONObject ?: throw InvalidSchedule(key) }
    }

    private fun <T : Enum<T>> oneOf(o: JSONObject, key: String, all: List<T>): T? {
        val v = value(o, key) ?: return null
        // Only the enum name is lowercased, so "Red" in the JSON never matches. Non-text values
        // never match either.
        return all.find { it.name.lowercase() == v } ?: throw InvalidSchedule(key)
    }

    /**
     * matches needs the whole text to fit, so uppercase or short digests fail.
     */
    private val sha256 = Regex("[0-9a-f]{64}")
}
