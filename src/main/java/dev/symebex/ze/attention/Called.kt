/*
 * A record of the last call, compared by Attention against each segment to decide whether a new
 * call is due.
 */
package dev.symebex.ze.attention

import dev.symebex.ze.schedule.Segment
import java.time.Instant

/** The segment last called for, and when. */
data class Called(val id: String?, val at: Instant) {

    /** Due for a different segment, or for one that started after the last call. */
    fun isDue(segment: Segment): Boolean = segment.id != id || segment.start > at

    companion object {
        /**
         * Any segment whose id is not null is due against it.
         */
        val NEVER = Called(id = null, at = Instant.EPOCH)
    }
}
