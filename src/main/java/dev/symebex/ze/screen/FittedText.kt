/*
 * Draws a string at the largest whole text size that fits the view. largestThat tests sizes from
 * SMALLEST up to a cap set by the height and width shares. Both show and a size change run fit,
 * which stores the resulting StaticLayout in fitted and invalidates the view. onDraw then centres
 * that layout vertically. Every test changes the shared paint's size, so fit sets the chosen size
 * again before building the final layout.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import kotlin.math.min

/**
 * Text drawn at the biggest size at which it fits the view without breaking
 * inside a word.
 *
 * Fitting is not measuring a string and dividing: the breaks depend on how
 * much will fit on a line, and that depends on the size, so the only way to
 * know where the text breaks is to set it.
 */
class FittedText(
    context: Context,
    private val align: Layout.Alignment,
    /** Largest text size, as a share of the view's height. */
    private val tallest: Float,
    /** Largest text size, as a share of the view's width. */
    private val widest: Float = .17f,
) : View(context) {

    private val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT_BOLD }
    private var words = ""
    private var fitted: StaticLayout? = null

    fun show(text: String, colour: Int) {
        words = text
        paint.color = colour
        contentDescription = text
        fit()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) = fit()

    private fun fit() {
        // An unmeasured view or empty text leaves fitted null, so onDraw draws nothing.
        fitted = if (width <= 0 || height <= 0 || words.isEmpty()) {
            null
        } else {
            // Example: a view 1000 px wide and 400 px tall with tallest 0.12 caps at min(48, 170)
            // = 48.
            val size = largestThat(SMALLEST, min(height * tallest, width * widest).toInt(), ::fits)
            // fits leaves the paint at the last size it tried, which may not be the one chosen.
            paint.textSize = size.toFloat()
            lines()
        }
        invalidate()
    }

    private fun fits(size: Int): Boolean {
        paint.textSize = size.toFloat()
        // One word too wide is the whole question being no.
        return words.split(' ').all { paint.measureText(it) <= width } && lines().height <= height
    }

    /**
     * The layout uses the full view width and no extra padding, so its height is exactly what fits
     * compares against the view height.
     */
    private fun lines() = StaticLayout.Builder.obtain(words, 0, words.length, paint, width)
        .setAlignment(align)
        .setIncludePad(false)
        .setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED)
        .build()

    override fun onDraw(canvas: Canvas) {
        val text = fitted ?: return
        // This shifts the text down by half the spare height: a 400 px view with a 100 px layout
        // gives 150 px.
        canvas.translate(0f, (height - text.height) / 2f)
        text.draw(canvas)
    }

    private companion object {
        /** Smallest text size tried. */
        const val SMALLEST = 8
    }
}
