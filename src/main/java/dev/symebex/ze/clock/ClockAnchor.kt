/*
 * Maps a server-set instant onto later tablet readings. Within one boot, now advances the anchor
 * by elapsed running time. After a reboot, or if running time went backwards, it falls back to
 * wall clock plus ahead. followed re-anchors after a reboot and refreshes ahead, so that fallback
 * keeps tracking the wall clock.
 */
package dev.symebex.ze.clock

import java.time.Duration
import java.time.Instant

/**
 * A server instant pinned to the tablet's elapsed running time within one boot. After a reboot,
 * which resets the running time, the tablet's wall clock plus the measured offset [ahead] is used
 * instead.
 */
data class ClockAnchor(
  val at: Instant,
  val running: Duration,
  val boot: Int,
  val ahead: Duration,
  /**
   * The tablet's clock was found behind a server's generatedAt. Sticky until the anchor is set
   * again from the server.
   */
  val wrong: Boolean = false,
  /** When the anchor was last set from the server. */
  val synced: Instant = at,
) {
  /**
   * Example: anchored at running 100 s, a same-boot reading at 160 s gives at + 60 s, whatever the
   * wall clock says.
   */
  fun now(reading: Reading): Instant = if (sameRun(reading)) at + (reading.running - running) else reading.wall + ahead

  /** Where a server instant lands on the tablet's wall clock. */
  fun onTheWall(instant: Instant, reading: Reading): Instant = reading.wall + Duration.between(now(reading), instant)

  /**
   * Carries the anchor forward to [reading], re-anchoring after a reboot, and marks it wrong if it
   * runs behind [generatedAt].
   */
  fun followed(reading: Reading, generatedAt: Instant): ClockAnchor {
    val guess = now(reading)
    // After a reboot, pins the guessed instant to the new boot's running time, so later reads in
    // this boot use elapsed time again.
    val held = if (sameRun(reading)) this else copy(at = guess, running = reading.running, boot = reading.boot)
    // ahead is recomputed on every call, even in the same run, and once wrong is true it stays
    // true.
    return held.copy(ahead = Duration.between(reading.wall, guess), wrong = wrong || guess < generatedAt)
  }

  /**
   * With an unchanged boot count, running time below the anchor's is treated as a different run.
   */
  private fun sameRun(reading: Reading) = reading.boot == boot && reading.running >= running

  companion object {
    /** The anchor at the moment it is first set from the server. */
    fun at(server: Instant, reading: Reading) = ClockAnchor(
      at = server,
      running = reading.running,
      boot = reading.boot,
      ahead = Duration.between(reading.wall, server),
    )
  }
}
