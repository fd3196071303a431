/*
 * Holds the call's timing constants and maps a segment's sound, vibration and pulse flags onto a
 * Call.
 */
package dev.symebex.ze.attention

import dev.symebex.ze.schedule.Light
import dev.symebex.ze.schedule.Segment

/** What a call asks for: sound, vibration and the pulsing light. */
data class Call(val sound: Boolean, val vibration: Boolean, val light: Boolean)

/** How long the light pulses after a call starts. */
const val LIGHT_MILLIS = 2 * 60_000L

/** How many times a call rings. */
const val RINGS = 6

/** Time between rings. */
const val RING_EVERY_MILLIS = 12_000L

/** The call a segment asks for, or null when it asks for none; red segments never call. */
fun callOf(segment: Segment): Call? = when (segment.light) {
    // A green or yellow segment with all three flags off gives null rather than an empty Call.
    Light.GREEN, Light.YELLOW -> Call(
        sound = segment.sound,
        vibration = segment.vibration,
        light = segment.pulse,
    ).takeIf { it.sound || it.vibration || it.light }

    Light.RED -> null
}
