package dev.symebex.ze.schedule

/**
 * How a part is travelled.
 */
enum class WayOfGoing { WALK, RIDE, BUS }
