/*
 * Bundles a segment with its zone, call state, mark and media files, resolved from the segment's
 * photo and video ids. readPhoto then decodes the photo at a size tied to the screen.
 *
 * Styles an ImageView as the segment's round, outlined icon, with padding and stroke scaled from
 * the given size.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.Segment
import java.io.File
import java.time.ZoneId

/** Everything the screen shows for a segment: its zone, its media files, the call and the mark. */
data class LightScreen(
    val segment: Segment,
    val zone: ZoneId,
    val photo: File?,
    val video: File?,
    val callingSince: Long?,
    val mark: FamilyMark?,
) {
    /**
     * Each lookup builds its own MediaFiles, and a missing file is kept as null.
     */
    constructor(
        context: Context,
        segment: Segment,
        zone: ZoneId,
        callingSince: Long?,
        mark: FamilyMark?,
    ) : this(
        segment,
        zone,
        MediaFiles(context).find(segment.photoId),
        MediaFiles(context).find(segment.videoId),
        callingSince,
        mark,
    )

    /** The photo, read at [share] of the screen's longer side. */
    fun readPhoto(context: Context, share: Float = 1f): Bitmap? =
        photo?.let {
            // On a 1080×1920 screen with share 0.5, the requested size is 960 pixels.
            val screen = context.resources.displayMetrics
            readPhoto(it, (maxOf(screen.widthPixels, screen.heightPixels) * share).toInt())
        }
}

/** Round and tinted in the light's ink, so the icon reads against the photo whatever that happens to be. */
fun ImageView.showIcon(segment: Segment, size: Int) {
    setImageResource(segment.icon)
    imageTintList = ColorStateList.valueOf(segment.light.ink)
    scaleType = ImageView.ScaleType.FIT_CENTER
    // For size 100, the padding is 22 pixels on each side and the stroke is 6 pixels wide.
    val inside = (size * 0.22f).toInt()
    setPadding(inside, inside, inside, inside)
    background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setStroke((size * 0.06f).toInt(), segment.light.ink)
    }
}
