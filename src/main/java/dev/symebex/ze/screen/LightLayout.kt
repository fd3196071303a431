/*
 * Computes every box from the screen size. The screen is portrait when taller than wide. The photo
 * takes the top half, and the bottom half, called band, holds the bar line and the area above it.
 * The video is cut from that area, and the icon and sentence share what remains. gap and thick
 * scale the spacing and the height of the bar line. largestThat is a separate binary search
 * helper.
 */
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

/** The clock's width, in bar heights. */
private const val CLOCK_WIDTH = 2.4f

/**
 * The geometry of the screen, pure so it can be tested on the JVM: the photo on the top half, the bar and the
 * clock along the bottom, and the video, icon and sentence in the room between.
 */
fun lightLayout(width: Int, height: Int, hasVideo: Boolean): LightLayout {
    val narrow = height > width
    val photo = Box(0, 0, width, height / 2)
    val band = height - photo.bottom
    val gap = width * if (narrow) 0.04f else 0.03f
    // Height of the bar and clock: the smaller of 11% of the band and 8% of the shorter side.
    val thick = minOf(band * 0.11f, minOf(width, height) * 0.08f).toInt()
    // The bar line's bottom edge, 8% of the band above the screen's bottom; a 1920-pixel height
    // gives a 960 band and a bottom at 1844.
    val barBottom = height - (band * 0.08f).toInt()
    // The clock takes the bottom right corner; the bar fills the rest of that line.
    val clock = Box(width - gap.toInt() - (thick * CLOCK_WIDTH).toInt(), barBottom - thick, width - gap.toInt(), barBottom)
    val bar = Box(gap.toInt(), clock.top, clock.left - gap.toInt() / 2, barBottom)

    val top = photo.bottom + if (narrow) gap.toInt() else (band * 0.12f).toInt()
    val furtherUp = band * if (narrow) 0.05f else 0.11f
    val area = Box(gap.toInt(), top, width - gap.toInt(), bar.top - furtherUp.toInt())
    val video = when {
        !hasVideo -> null
        // Portrait: a 16:9 video at the top of the room, the words under it.
        narrow -> {
            // The height is limited both by 55% of the room and by what fits its width at 16:9;
            // the width follows from the height.
            val size = minOf(area.height * 0.55f, area.width * 9 / 16f).toInt()
            Box(area.left, area.top, area.left + size * 16 / 9, area.top + size)
        }
        // Landscape: a 16:9 video centered on the left of the room, the words beside it.
        else -> {
            // The width is capped at 30% of the screen so the words keep room beside the video.
            val videoWidth = minOf(area.height * 16 / 9f, width * 0.30f).toInt()
            val videoHeight = videoWidth * 9 / 16
            val videoTop = area.top + (area.height - videoHeight) / 2
            Box(area.left, videoTop, area.left + videoWidth, videoTop + videoHeight)
        }
    }
    val words = when {
        video == null -> area
        narrow -> area.copy(top = video.bottom + gap.toInt() / 2)
        else -> area.copy(left = video.right + gap.toInt())
    }
    // Side of the square icon, at most half the words' height, centered vertically in them.
    val size = minOf(words.height * 0.5f, width * if (narrow) 0.17f else 0.09f).toInt()
    val iconTop = words.top + (words.height - size) / 2
    val icon = Box(words.left, iconTop, words.left + size, iconTop + size)
    val sentence = words.copy(left = icon.right + gap.toInt() * 3 / 4)
    return LightLayout(photo, video, icon, sentence, bar, clock)
}

/**
 * The largest value that satisfies a predicate that only holds up to some point, by binary search, or [low] when
 * none above it does. It assumes the predicate holds for a prefix of the range and fails from then on.
 */
fun largestThat(low: Int, high: Int, fits: (Int) -> Boolean): Int {
    var lo = low
    // hi is exclusive, so high itself gets tested, and low is returned without testing; for low 1,
    // high 10 and fits meaning at most 6, mid runs 6, 8, 7 and returns 6.
    var hi = high + 1
    while (hi - lo > 1) {
        val mid = (lo + hi) / 2
        if (fits(mid)) lo = mid else hi = mid
    }
    return lo
}
