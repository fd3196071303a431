/*
 * Holds a snapshot of the tablet's state and turns it into a JSON object with snake_case keys. The
 * four permission flags are nested under one permissions object. Nullable values are written as
 * JSON null instead of being left out, so the set of keys is always the same.
 */
package dev.symebex.ze.sync

import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * What the tablet tells the server about itself: the schedule it applied, the media it holds,
 * its clock, battery, versions and granted permissions, and when its next alarm is due.
 */
data class Report(
    val changeSeq: Long?,
    val mediaIds: List<Long>,
    val tabletNow: Instant,
    val batteryPercent: Int?,
    val charging: Boolean,
    val appVersion: String,
    val androidVersion: String,
    val model: String,
    val exactAlarms: Boolean,
    val overlay: Boolean,
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
    val nextAlarmAt: Instant?,
) {
    /**
     * Both instants lose any fraction of a second, so an instant 0.75 s past a whole second is
     * sent as that whole second; mediaIds become a JSON array in list order.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("change_seq", changeSeq ?: JSONObject.NULL)
            .put("media_ids", JSONArray(mediaIds))
            .put("tablet_now", inSeconds(tabletNow))
            .put("battery_percent", batteryPercent ?: JSONObject.NULL)
            .put("charging", charging)
            .put("app_version", appVersion)
            .put("android_version", androidVersion)
            .put("model", model)
            .put(
                "permissions",
                JSONObject()
                    .put("exact_alarms", exactAlarms)
                    .put("overlay", overlay)
                    .put("notifications", notifications)
                    .put("battery_unrestricted", batteryUnrestricted),
            )
            .put("next_alarm_at", nextAlarmAt?.let { inSeconds(it) } ?: JSONObject.NULL)

    /** ISO-8601 text, truncated to whole seconds. */
    private fun inSeconds(instant: Instant): String =
        instant.truncatedTo(ChronoUnit.SECONDS).toString()
}
