/*
 * Styles an ImageView as the segment's round, outlined icon, with padding and stroke scaled from
 * the given size.
 */
@file:JvmName("LightScreenKt")

package dev.symebex.ze.screen

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import dev.symebex.ze.schedule.Segment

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
