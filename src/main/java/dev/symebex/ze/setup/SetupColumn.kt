/*
 * Lays its children out in a vertical column that is centred vertically. On each measure it sets
 * equal left and right padding from the width it is offered. This keeps content at most 560dp wide
 * on large screens and leaves at least 24dp on narrow ones.
 */
package dev.symebex.ze.setup

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import kotlin.math.max

/**
 * A vertical column whose side padding keeps its content no wider than [WIDEST_DP].
 */
class SetupColumn(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val unit = resources.displayMetrics.density

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // At density 2.0 and a width of 1440px, (1440 − 1120) / 2 = 160 beats 48. At 720px the
        // result is negative, so 48 is used.
        val side = max((SIDE_DP * unit).toInt(), (width - (WIDEST_DP * unit).toInt()) / 2)
        val ends = (ENDS_DP * unit).toInt()
        // Padding is reset only when the side value changes, so a steady width does not set it
        // again on every pass.
        if (paddingLeft != side) setPadding(side, ends, side, ends)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private companion object {
        const val WIDEST_DP = 560
        const val SIDE_DP = 24
        const val ENDS_DP = 32
    }
}
