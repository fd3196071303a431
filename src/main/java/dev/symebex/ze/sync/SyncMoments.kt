/*
 * Finds when the next sync should run. Each segment can give up to two times: 10 minutes before
 * the first segment of each occurrence, and 2 minutes before any segment that is not red. Segments
 * belong to the same occurrence when their ids match after the colour and piece suffix is removed.
 * The earliest of these times that falls strictly after now wins.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.schedule.Light
import dev.symebex.ze.schedule.Schedule
import dev.symebex.ze.schedule.Segment

import java.time.Duration
import java.time.Instant

/**
 * The next moment, strictly after [now], at which a sync should run, or null when none is left.
 */
fun Schedule.nextSyncAfter(now: Instant): Instant? {
    // The first segment of each occurrence.
    val first = segments.distinctBy { it.occurrence }.toSet()
    // For example, a yellow segment that starts at 09:00 and is first in its occurrence gives
    // 08:50 and 08:58. If now is 08:55, only 08:58 is left.
    return segments
        .flatMap { segment ->
            // Ahead of the first segment of an occurrence only.
            val event = if (segment in first) segment.start - BEFORE_AN_EVENT else null

            // Ahead of every segment that is not red.
            val call = if (segment.light != Light.RED) segment.start - BEFORE_A_CALL else null

            // A red segment that is not first in its occurrence gives nothing here. If no time is
            // later than now, minOrNull returns null.
            listOfNotNull(event, call)
        }.filter { it > now }
        .minOrNull()
}

/** Before the first segment of an occurrence. */
private val BEFORE_AN_EVENT: Duration = Duration.ofMinutes(10)

/** Before a segment that is not red. */
private val BEFORE_A_CALL: Duration = Duration.ofMinutes(2)

/** The colour and piece suffix of a segment id. */
private val COLOUR_AND_PIECE = Regex("-(red|yellow|green)(-\\d+)?$")

/** The segment id without its colour and piece suffix, shared by the segments of one occurrence. */
private val Segment.occurrence: String
    get() = COLOUR_AND_PIECE.replace(id, "")
