package dev.symebex.ze.clock

import java.time.Duration
import java.time.Instant

/** Read at the same instant: the tablet's wall clock, how long it has been running, and its boot count. */
data class Reading(val wall: Instant, val running: Duration, val boot: Int)
