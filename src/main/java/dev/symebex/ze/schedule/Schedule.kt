/*
 * Both queries scan segments in list order, so where segments overlap, the earlier one in the list
 * wins for showingAt, while changesAfter merges every segment's start, shrinksAt and end into one
 * sorted timeline without duplicates.
 */
package dev.symebex.ze.schedule

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val HOURS_AND_MINUTES = DateTimeFormatter.ofPattern("HH:mm")

/** The instant as 24-hour hours and minutes in [zone]. */
fun Instant.clockText(zone: ZoneId): String = atZone(zone).format(HOURS_AND_MINUTES)

/**
 * A schedule as sent by the server, identified by [changeSeq], with its [segments] resolved in
 * [zone] and the [media] they need.
 */
data class Schedule(
    val changeSeq: Long,
    val generatedAt: Instant,
    val serverNow: Instant,
    val zone: ZoneId,
    val segments: List<Segment>,
    val media: List<Media> = emptyList()
) {

    /** The first segment running at [now], or null if none is. */
    fun showingAt(now: Instant): Showing? = segments.firstOrNull { it.start <= now && now < it.end }?.let {
        // The start is inclusive and the end exclusive, and covers is evaluated at the same now.
        Showing(it, it.covers(now))
    }

    /** The first [limit] distinct instants after [now] at which a segment starts, shrinks or ends. */
    fun changesAfter(now: Instant, limit: Int): List<Instant> = segments
        .flatMap { listOfNotNull(it.start, it.shrinksAt, it.end) }
        .filter { it > now }
        .distinct()
        .sorted()
        .take(limit)
}
