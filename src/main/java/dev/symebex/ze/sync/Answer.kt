/*
 * These are the outcomes of a server call, closed so that a when on them can cover every case.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.clock.Reading

/** What came back from the server. */
sealed interface Answer {

    /** A text answer, with the reading taken when it arrived. */
    class Text(val text: String, val arrived: Reading) : Answer

    /**
     * Downloads stops the whole run at once on this answer.
     */
    data object Unlinked : Answer

    /** The server could not be reached. */
    data object Unreachable : Answer

    /** The server refused, with this status. */
    data class Refused(val status: Int) : Answer

    /**
     * This marks a finished step. Downloads also returns it when stopped or when the disk is full.
     */
    data object Done : Answer
}
