package dev.symebex.ze

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** A schedule in the server's JSON, generated at [now], with these segments and media. */
fun scheduleJson(now: Instant, segments: List<JSONObject>, media: List<JSONObject> = emptyList(), seq: Long = 1): String =
    JSONObject()
        .put("change_seq", seq)
        .put("generated_at", now.toString())
        .put("server_now", now.toString())
        .put("time_zone", "America/Sao_Paulo")
        .put("horizon_end", now.plusSeconds(86_400).toString())
        .put("media", JSONArray(media))
        .put("segments", JSONArray(segments))
        .toString()

/** One segment in the server's JSON. */
fun segmentJson(
    id: String,
    colour: String,
    start: Instant,
    end: Instant,
    sound: Boolean = true,
    photo: Long? = null,
    way: String? = null,
): JSONObject = JSONObject()
    .put("id", id)
    .put("event_id", 7)
    .put("colour", colour)
    .put("starts_at", start.toString())
    .put("ends_at", end.toString())
    .put("sentence", "Time to go to school")
    .put("place_name", "School")
    .put("photo_media_id", photo ?: JSONObject.NULL)
    .put("video_media_id", JSONObject.NULL)
    .put("way_of_going", way ?: JSONObject.NULL)
    .put("sound", sound)
    .put("vibration", sound)
    .put("light", sound)

/** One photo in the server's JSON. */
fun photoJson(id: Long, bytes: Long, sha256: String): JSONObject = JSONObject()
    .put("id", id).put("kind", "photo").put("mime", "image/png").put("bytes", bytes).put("sha256", sha256)
