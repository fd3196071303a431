package dev.symebex.ze.screen

/**
 * Where everything goes on the screen.
 *
 * [photo] fills the top half; [video] is null when there is none. [icon] and
 * [sentence] share the room below the photo that the video leaves free, and
 * [bar] and [clock] sit along the bottom.
 */
class LightLayout(
    val photo: Box,
    val video: Box?,
    val icon: Box,
    val sentence: Box,
    val bar: Box,
    val clock: Box,
)
