package dev.symebex.ze.attention

import dev.symebex.ze.schedule.Light
import dev.symebex.ze.screen.background
import org.junit.Assert.assertEquals
import org.junit.Test

class PulseTest {
    @Test
    fun thePulseIsASineOfFourSecondsForTwoMinutesThenStill() {
        assertEquals(0f, pulseAt(0), 1e-6f)
        assertEquals(1f, pulseAt(1_000), 1e-6f)
        assertEquals(0f, pulseAt(2_000), 1e-6f)
        assertEquals(-1f, pulseAt(3_000), 1e-6f)
        assertEquals(1f, pulseAt(LIGHT_MILLIS - 3_000), 1e-6f)
        assertEquals(0f, pulseAt(LIGHT_MILLIS + 1_000), 0f)
        assertEquals(0f, pulseAt(-1), 0f)
    }

    @Test
    fun aStillLightIsItsBackgroundAndAFullPulseItsBrightColour() {
        assertEquals(Light.GREEN.background, Light.GREEN.glowing(0f))
        assertEquals(0xFF1A863B.toInt(), Light.GREEN.glowing(1f))
        assertEquals(0xFFD4A800.toInt(), Light.YELLOW.glowing(-1f))
    }
}
