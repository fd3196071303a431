/*
 * Builds the calm screen in its constructor. It sets the calm background colour, then adds a
 * full-size FittedText capped at 12% of the view height, and, if a mark is given, pins the mark's
 * view at the bottom end. The mark's box is FamilyMark.SIZE_DP converted by screen density, with a
 * 24 dp margin on every side.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.text.Layout
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import dev.symebex.ze.R

/**
 * The calm screen: a dark background saying nothing is due, with the family
 * mark in the bottom corner when there is one.
 */
class CalmView(context: Context, mark: FamilyMark?) : FrameLayout(context) {

    init {
        setBackgroundColor(context.getColor(R.color.calm))

        val words = FittedText(context, Layout.Alignment.ALIGN_CENTER, 0.12f)
        words.show(context.getString(R.string.nothing_now), context.getColor(R.color.calm_ink))
        addView(words, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        if (mark != null) addView(mark.view(context), corner())
    }

    private fun corner(): LayoutParams {
        val unit = resources.displayMetrics.density
        // At density 2.0, this gives an 88 px square with 48 px margins.
        val size = (FamilyMark.SIZE_DP * unit).toInt()
        val margin = (24 * unit).toInt()
        return LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(margin, margin, margin, margin)
        }
    }
}
