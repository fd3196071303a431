/*
 * A horizontal row for the reminder strip: an optional photo, the segment's icon, its sentence
 * filling the remaining width, and an optional mark, all sized from the given height. The glow is
 * set up in init with the segment's light and calling time, and it runs only while the view is
 * attached: resumed on attach and paused before detach.
 */
package dev.symebex.ze.screen

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/** The strip's face: photo, icon, sentence and family mark in a row. */
@SuppressLint("ViewConstructor")
class StripView(
    context: Context,
    screen: LightScreen,
    height: Int,
) : LinearLayout(context) {

    /**
     * Declared above init, so it already exists when init calls show.
     */
    private val glow = Glow(this)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        glow.resume()
    }

    override fun onDetachedFromWindow() {
        glow.pause()
        super.onDetachedFromWindow()
    }

    init {
        val ink = screen.segment.light.ink
        // For example, a height of 120 gives pad 20 and inside 80, so a photo is 120 wide and the
        // icon 80.
        val pad = height / 6
        // What is left once the breathing room is taken from the top and bottom.
        val inside = height - pad * 2
        glow.show(screen.segment.light, screen.callingSince)
        setPadding(pad, pad, pad, pad)

        // The photo, when there is one, sits first and wider than the icon.
        screen.readPhoto(context, 0.20f)?.let { bitmap ->
            put(ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageBitmap(bitmap)
            }, inside * 3 / 2, pad)
        }

        put(ImageView(context).apply { showIcon(screen.segment, inside) }, inside, pad)

        // A width of zero with weight 1 makes the sentence take whatever width the photo, icon and
        // mark leave.
        addView(
            FittedText(context, Layout.Alignment.ALIGN_NORMAL, 0.70f)
                .apply { show(screen.segment.sentence, ink) },
            LayoutParams(0, LayoutParams.MATCH_PARENT, 1f),
        )

        screen.mark?.let { addView(it.view(context), LayoutParams(inside, inside)) }
    }

    /**
     * Each view placed this way gets the pad as a gap after it; the mark is added without one.
     */
    private fun put(view: View, width: Int, pad: Int) {
        addView(view, LayoutParams(width, LayoutParams.MATCH_PARENT).apply { marginEnd = pad })
    }
}
