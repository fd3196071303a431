/*
 * Checks how surfaceFor chooses a Surface from an optional Showing and a Tablet state. With no
 * showing it gives nothing. On an awake tablet it gives a cover or a strip according to covers. A
 * locked, dark or waking tablet gets a wake, and the put-aside and turned-off flags change that
 * last case.
 */
package dev.symebex.ze.screen

import dev.symebex.ze.schedule.Light
import dev.symebex.ze.schedule.Segment
import dev.symebex.ze.schedule.Showing
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class SurfaceTest {
    private val segment = Segment("a", Light.GREEN, Instant.EPOCH, Instant.MAX, "Go", "School", null, null, null, true, true, true)
    private val covering = Showing(segment, covers = true)
    /**
     * The same segment with a red light and covers false, so the only difference from covering is
     * the flag that decides cover against strip.
     */
    private val strip = Showing(segment.copy(light = Light.RED), covers = false)
    private val awake = Tablet(locked = false, screenOn = true, waking = false)

    @Test
    fun anAwakeTabletIsCoveredOrStrippedAndALockedOrDarkOneWoken() {
        assertEquals(Surface.NONE, surfaceFor(null, awake))
        assertEquals(Surface.COVER, surfaceFor(covering, awake))
        assertEquals(Surface.STRIP, surfaceFor(strip, awake))
        assertEquals(Surface.WAKE, surfaceFor(strip, awake.copy(locked = true)))
        assertEquals(Surface.WAKE, surfaceFor(covering, awake.copy(screenOn = false)))
        assertEquals(Surface.WAKE, surfaceFor(covering, awake.copy(waking = true)))
    }

    @Test
    fun putAsideAStripStaysAStripAndTurnedOffShowsNothing() {
        // When the tablet is locked and put aside, a strip stays a strip but a covering showing
        // still asks to wake.
        assertEquals(Surface.STRIP, surfaceFor(strip, awake.copy(locked = true, putAside = true)))
        assertEquals(Surface.WAKE, surfaceFor(covering, awake.copy(locked = true, putAside = true)))
        // The screen is off here as it was in the first test, but turnedOff turns that test's WAKE
        // into NONE.
        assertEquals(Surface.NONE, surfaceFor(covering, awake.copy(screenOn = false, turnedOff = true)))
    }
}
