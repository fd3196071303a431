/*
 * Pure helpers for LibrasVideo: fitInside letterboxes the video inside its view, and
 * worthAnotherTry decides whether a failure schedules a retry.
 */
@file:JvmName("LibrasVideoKt")

package dev.symebex.ze.screen

/** The largest rectangle with the video's shape that fits the panel: the video shows whole and never stretches. */
fun fitInside(panelWidth: Int, panelHeight: Int, videoWidth: Int, videoHeight: Int): Box? {
    // Zero or negative sides give null, which pictureBox treats as filling the whole view.
    if (minOf(panelWidth, panelHeight, videoWidth, videoHeight) <= 0) return null
    val scale = minOf(panelWidth.toFloat() / videoWidth, panelHeight.toFloat() / videoHeight)
    val width = (videoWidth * scale).toInt().coerceIn(1, panelWidth)
    val height = (videoHeight * scale).toInt().coerceIn(1, panelHeight)
    // Equal margins on both sides center the box, within a pixel when rounding leaves an odd
    // remainder.
    val left = (panelWidth - width) / 2
    val top = (panelHeight - height) / 2
    return Box(left, top, left + width, top + height)
}

/** Whether a failed playback is worth another try: only when the video had played for more than 90 seconds first. */
fun worthAnotherTry(playedMillis: Long): Boolean = playedMillis > 90_000
