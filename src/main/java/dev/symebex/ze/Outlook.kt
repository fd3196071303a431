/*
 * Derives, from a schedule, one moment and two clock facts, what to show, which colour mark
 * applies and when the schedule next changes. Every answer goes blank or neutral once the clock is
 * flagged wrong, and nothing is read from storage here.
 */
package dev.symebex.ze

import dev.symebex.ze.schedule.Schedule
import dev.symebex.ze.schedule.Showing
import dev.symebex.ze.screen.FamilyMark
import java.time.Duration
import java.time.Instant

/**
 * Where we stand at one moment.
 *
 * It is built from the schedule and the times it is given, and nothing else.
 */
class Outlook(
    val schedule: Schedule?,
    val now: Instant,
    private val clockWrong: Boolean,
    private val lastSync: Instant? = null,
) {
    /**
     * While the clock cannot be trusted, nothing is shown.
     */
    val showing: Showing? = if (!clockWrong) schedule?.showingAt(now) else null

    /**
     * What the colour has to say about this tablet and its family.
     *
     * There is at most one thing to say. A wrong clock outranks silence.
     */
    val mark: FamilyMark? =
        when {
            // Checked first, so a wrong clock hides a SILENT mark; with no lastSync recorded,
            // SILENT never applies.
            clockWrong -> FamilyMark.CLOCK_WRONG
            // Not synced for longer than SILENT_AFTER.
            lastSync != null && Duration.between(lastSync, now) > SILENT_AFTER -> FamilyMark.SILENT
            else -> null
        }

    /** The next moments after now at which the schedule changes; none while the clock is wrong. */
    fun changes(limit: Int): List<Instant> =
        if (clockWrong) emptyList() else schedule?.changesAfter(now, limit) ?: emptyList()

    private companion object {
        // How long without a sync before the tablet is marked silent.
        val SILENT_AFTER = Duration.ofDays(7)
    }
}
