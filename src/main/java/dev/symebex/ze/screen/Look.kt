/*
 * Maps schedule values to what the screen draws: the background and ink colours of each light, the
 * icon resource for a segment, and an alpha helper for ARGB colour ints.
 */
package dev.symebex.ze.screen

import dev.symebex.ze.R
import dev.symebex.ze.schedule.Light
import dev.symebex.ze.schedule.Segment
import dev.symebex.ze.schedule.WayOfGoing

/** The background colour of a light. */
val Light.background: Int
	get() = when (this) {
		// ARGB literals with full alpha are Longs in Kotlin; toInt keeps the low 32 bits as a
		// packed colour.
		Light.RED -> 0xffc8201f.toInt()
		Light.YELLOW -> 0xffffd21f.toInt()
		Light.GREEN -> 0xff177a35.toInt()
	}

/** Dark ink on yellow, white on the others. */
val Light.ink: Int
	get() = if (this == Light.YELLOW) 0xff1b1500.toInt() else 0xffffffff.toInt()

/** The glyph that stands for what the segment asks, rather than what it is. */
val Segment.icon: Int
	get() = when (light) {
		Light.RED -> R.drawable.ic_wait
		Light.YELLOW -> R.drawable.ic_get_ready
		// Only green picks its glyph by the way of going; red and yellow ignore it.
		Light.GREEN -> wayOfGoing.iconFor()
	}

private fun WayOfGoing?.iconFor(): Int = when (this) {
	WayOfGoing.WALK -> R.drawable.ic_walk
	WayOfGoing.RIDE -> R.drawable.ic_ride
	WayOfGoing.BUS -> R.drawable.ic_bus
	// No way of going: just go now.
	null -> R.drawable.ic_now
}

/** The colour with its alpha set to [share] of full. */
fun Int.faded(share: Float): Int =
	(this and 0x00ffffff) or ((255 * share).toInt() shl 24)
