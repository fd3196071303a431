/*
 * Describes the tablet's side of a sync: its clock reading and report, the schedule and media it
 * holds, and what it does when text or media arrive or when it should be erased.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.clock.Reading
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.Schedule

/**
 * The tablet as seen from the side of the wire.
 */
interface TabletState {
    fun reading(): Reading

    fun report(): Report

    /**
     * Takes in the [text] that arrived at [arrived].
     */
    fun apply(
        text: String,
        arrived: Reading,
    ): Boolean

    val files: MediaFiles

    val schedule: Schedule?

    var unlinkedAt: Reading?

    val freeBytes: Long

    fun erase()

    /**
     * The media with this [id] has arrived on the tablet.
     */
    fun arrived(id: Long)
}
