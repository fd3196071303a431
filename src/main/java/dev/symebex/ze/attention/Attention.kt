/*
 * Drives a call for the current segment: follow is given each segment, CallMemory decides whether
 * it is still due across restarts, Ringer plays sound and vibration, and lightSince lets the
 * light's pulse be timed from outside.
 */
package dev.symebex.ze.attention

import android.content.Context
import android.os.SystemClock
import dev.symebex.ze.schedule.Segment
import java.time.Instant

/**
 * Calls for attention when a segment asks for it: sound, vibration and the
 * pulsing light, once per segment.
 */
class Attention(context: Context) {

    private val memory = CallMemory(context)
    private val ringer = Ringer(context)

    /** The segment being called for, if any. */
    private var calling: Segment? = null

    /** When the light began to pulse (SystemClock.elapsedRealtime); null while it does not. See [LIGHT_MILLIS]. */
    var lightSince: Long? = null
        private set

    /**
     * Starts a call that is due for [segment], keeps one that still fits it,
     * and stops any other.
     */
    fun follow(segment: Segment, now: Instant) {
        val call = callOf(segment)

        if (call != null && memory.last().isDue(segment)) {
            // Saved before ringing, so the same segment is not called again after a restart.
            memory.save(Called(segment.id, now))
            calling = segment
            lightSince = if (call.light) SystemClock.elapsedRealtime() else null
            ringer.start(segment.light, sound = call.sound, vibration = call.vibration)
        } else if (call == null || calling?.id != segment.id || calling?.let(::callOf) != call) {
            stop()
        }
    }

    /** Ends the call. */
    fun stop() {
        calling = null
        lightSince = null
        ringer.stop()
    }
}
