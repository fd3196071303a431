package dev.symebex.ze.screen

/** A rectangle on the screen, in pixels: [left] and [top] inclusive, [right] and [bottom] exclusive. */
data class Box(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
