/*
 * Lists the places a reminder can show, and surfaceFor picks one from what is showing and the
 * tablet's state, where the first matching branch wins.
 */
package dev.symebex.ze.screen

import dev.symebex.ze.schedule.Showing

/** Where the current reminder shows. */
enum class Surface {
    NONE,
    STRIP,
    COVER,
    WAKE,
}

/** The surface to show for what is showing and the tablet's state. */
fun surfaceFor(showing: Showing?, tablet: Tablet): Surface = when {
    showing == null -> Surface.NONE
    // A tablet turned off while this reminder was lit shows nothing.
    tablet.turnedOff -> Surface.NONE
    // Put aside, a reminder that does not cover shows as the strip.
    tablet.putAside && !showing.covers -> Surface.STRIP
    tablet.locked || !tablet.screenOn || tablet.waking -> Surface.WAKE
    // Reached only when the tablet is unlocked, the screen is on and it is not waking.
    showing.covers -> Surface.COVER
    else -> Surface.STRIP
}
