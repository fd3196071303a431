/*
 * Computes the light's pulse and colour: pulseAt gives a sine of period PULSE_MILLIS, so 1_000 ms
 * in gives 1, 3_000 gives -1, and anything below 0 or past LIGHT_MILLIS gives 0; glowing turns
 * that into an ARGB colour.
 */
package dev.symebex.ze.attention

import dev.symebex.ze.schedule.Light
import dev.symebex.ze.screen.background
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/** Period of one pulse of the light. */
private const val PULSE_MILLIS = 4_000L

/** The light's pulse, -1 to 1, [elapsed] millis after it started; 0 outside [LIGHT_MILLIS]. */
fun pulseAt(elapsed: Long): Float = when (elapsed) {
    in 0..LIGHT_MILLIS -> sin(2 * PI * (elapsed % PULSE_MILLIS) / PULSE_MILLIS).toFloat()
    else -> 0f
}

/**
 * The light's colour at [pulse]: [background] at 0, blending toward a
 * brighter shade while the pulse is positive and a darker one while negative.
 */
fun Light.glowing(pulse: Float): Int {
    // Red has its background as both shades, so it never changes colour.
    val brightened = when (this) {
        Light.GREEN -> if (pulse > 0) 0xFF1A863B.toInt() else 0xFF083F19.toInt()
        Light.YELLOW -> if (pulse > 0) 0xFFFFEE9C.toInt() else 0xFFD4A800.toInt()
        Light.RED -> background
    }
    // Starts from 0xFF as alpha and appends red, green and blue, each moved |pulse| of the way:
    // quiet 40, loud 200 and pulse -0.5 give 120.
    return listOf(16, 8, 0).fold(0xFF) { acc, shift ->
        val quiet = (background shr shift) and 0xFF
        val loud = (brightened shr shift) and 0xFF
        (acc shl 8) or (quiet + (loud - quiet) * abs(pulse)).roundToInt()
    }
}
