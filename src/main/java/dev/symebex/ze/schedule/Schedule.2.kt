/*
 * Formats an instant as 24-hour hours and minutes in a given zone.
 */
package dev.symebex.ze.schedule

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val HOURS_AND_MINUTES = DateTimeFormatter.ofPattern("HH:mm")

fun clockText(now: Instant, zone: ZoneId): String = now.atZone(zone).format(HOURS_AND_MINUTES)
