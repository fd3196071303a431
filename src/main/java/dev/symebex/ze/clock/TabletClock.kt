/*
 * Keeps a ClockAnchor in SharedPreferences and answers every time question from a fresh Reading.
 * synced stores a new anchor from a server response. isWrong carries that anchor forward and
 * rewrites it only when it has changed. now and onTheWall use the raw wall clock until an anchor
 * exists. The writes and the read-modify-write in isWrong share one lock.
 */
package dev.symebex.ze.clock

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The tablet's time corrected against the server: a [ClockAnchor] of server time against the
 * tablet's running time and boot count, persisted in device-protected storage.
 */
class TabletClock(private val context: Context) {

  /**
   * Device-protected storage can be read before the user first unlocks the tablet after boot.
   */
  private val saved: SharedPreferences =
    context.createDeviceProtectedStorageContext().getSharedPreferences("clock", Context.MODE_PRIVATE)

  fun now(): Instant = reading().let { r -> anchor()?.now(r) ?: r.wall }

  /**
   * Whether the tablet's clock runs behind [generatedAt]. Carries the saved anchor forward and
   * saves it again when it has changed.
   */
  fun isWrong(generatedAt: Instant): Boolean = synchronized(lock) {
    val was = anchor()
    if (was == null) {
      // With no anchor, now() is the raw wall clock, so this compares the tablet's own clock and
      // saves nothing.
      now() < generatedAt
    } else {
      // The anchor is kept in whole milliseconds, and so is the time it is held against.
      val after = was.followed(reading(), generatedAt.truncatedTo(ChronoUnit.MILLIS))
      // Saves when any field besides ahead changed, or when ahead moved by more than one second.
      // Example: ahead going from 2.0 s to 2.4 s alone is not written.
      if (after.copy(ahead = was.ahead) != was || (after.ahead - was.ahead).abs() > WORTH_SAVING) anchor(after)
      after.wrong
    }
  }

  /** The server's time, with the reading taken when the request completed. */
  fun synced(server: Instant, arrived: Reading) = synchronized(lock) {
    anchor(ClockAnchor.at(server, arrived))
  }

  /** When the anchor was last set from the server, or null if it never was. */
  fun lastSync(): Instant? = anchor()?.synced

  /** Erases every saved key in one synchronous commit. */
  fun forget(): Boolean = synchronized(lock) {
    saved.edit().clear().commit()
  }

  /**
   * Without an anchor the instant is returned unchanged, treating the tablet clock as correct.
   */
  fun onTheWall(instant: Instant): Instant = reading().let { r -> anchor()?.onTheWall(instant, r) ?: instant }

  /** What the tablet's wall clock says, how long it has been running, and its boot count. */
  fun reading(): Reading =
    Reading(
      wall = Instant.now(),
      running = Duration.ofMillis(SystemClock.elapsedRealtime()),
      boot = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0),
    )

  private fun anchor(): ClockAnchor? {
    // Presence is decided by the server-instant key alone.
    if (AT !in saved) return null
    // Values are stored as milliseconds, so sub-millisecond precision is dropped on each save and
    // load.
    return ClockAnchor(
      at = Instant.ofEpochMilli(saved.getLong(AT, 0)),
      running = Duration.ofMillis(saved.getLong(RUNNING, 0)),
      boot = saved.getInt(BOOT, 0),
      ahead = Duration.ofMillis(saved.getLong(AHEAD, 0)),
      wrong = saved.getBoolean(WRONG, false),
      synced = Instant.ofEpochMilli(saved.getLong(SYNCED, saved.getLong(AT, 0))),
    )
  }

  /** Saves the anchor in one synchronous commit. */
  private fun anchor(it: ClockAnchor) {
    saved.edit()
      .putLong(AT, it.at.toEpochMilli())
      .putLong(RUNNING, it.running.toMillis())
      .putInt(BOOT, it.boot)
      .putLong(AHEAD, it.ahead.toMillis())
      .putBoolean(WRONG, it.wrong)
      .putLong(SYNCED, it.synced.toEpochMilli())
      .commit()
  }

  private companion object {
    const val AT = "server"
    const val RUNNING = "running"
    const val BOOT = "boot"
    const val AHEAD = "ahead"
    const val WRONG = "wrong"
    const val SYNCED = "synced"

    /**
     * The lock is held in the companion, so separate TabletClock instances also serialize their
     * access to the preferences.
     */
    val lock = Any()

    // Don't rewrite an anchor that has not moved meaningfully.
    val WORTH_SAVING: Duration = Duration.ofSeconds(1)
  }
}
