/*
 * Models one timed part of the schedule and answers two questions about it at a given instant:
 * whether it still covers that instant, and what share of its span is left. Coverage depends on
 * the light. A yellow part longer than two minutes stops covering at shrinksAt, which is computed
 * once at construction from start.
 */
package dev.symebex.ze.schedule

import java.time.Duration
import java.time.Instant

/**
 * One part of the schedule, with its light and the span from [start] to [end].
 */
data class Segment(
    val id: String,
    val light: Light,
    val start: Instant,
    val end: Instant,
    val sentence: String,
    val placeName: String,
    val photoId: Long?,
    val videoId: Long?,
    val wayOfGoing: WayOfGoing?,
    val sound: Boolean,
    val vibration: Boolean,
    val pulse: Boolean,
) {
    /**
     * When a yellow part stops covering: two minutes after its start, if it
     * lasts longer than that. `null` for every other part.
     */
    internal val shrinksAt: Instant? =
        if (light == Light.YELLOW && start.plus(YELLOW_COVER) < end) start.plus(YELLOW_COVER) else null

    /** Whether this part covers [now]: never for red, always for green, and for yellow until [shrinksAt]. */
    internal fun covers(now: Instant): Boolean = when (light) {
        Light.RED -> false
        // A yellow part of two minutes or less has no shrinksAt, so it covers at every instant.
        Light.YELLOW -> shrinksAt == null || now < shrinksAt
        Light.GREEN -> true
    }

    /**
     * How much of it is still left at [now], from 1.0 to 0.0.
     */
    fun leftAt(now: Instant): Float = when {
        // Example: start 10:00, end 10:10 and now 10:04 give 6 min / 10 min = 0.6. These two
        // bounds also catch a zero-length span before it could divide by zero.
        now <= start -> 1f
        now >= end -> 0f
        else -> Duration.between(now, end).toMillis() / Duration.between(start, end).toMillis().toFloat()
    }

    private companion object {
        val YELLOW_COVER: Duration = Duration.ofMinutes(2)
    }
}
