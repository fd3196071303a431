/*
 * A view that draws a pill-shaped bar: a faded track across the whole width, then a bar in full
 * colour whose right end sits at the remaining share of the width. show stores the share and
 * colour and asks for a redraw, onSizeChanged rebuilds the pill outline used as a clip, and onDraw
 * paints inside that outline.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/** A rounded bar showing how much of the reminder is left. */
class TimeBar(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = Path()
    // Share still to come; starts full.
    private var left = 1f

    fun show(left: Float, colour: Int) {
        this.left = left
        paint.color = colour
        invalidate()
    }

    // Clip to a pill the size of the view.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        track.reset()
        track.addRoundRect(0f, 0f, w.toFloat(), h.toFloat(), h / 2f, h / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipPath(track)
        // The colour is faded only for the track and then put back, so the one from show is kept
        // for the next draw.
        val colour = paint.color
        paint.color = colour.faded(TRACK)
        canvas.drawPaint(paint)
        paint.color = colour
        // The bar keeps the full width and slides left: width 200 and left 0.25 give a rectangle
        // from -150 to 50, and the clip cuts off what lies past the left edge.
        val end = width * left
        canvas.drawRoundRect(end - width, 0f, end, height.toFloat(), height / 2f, height / 2f, paint)
    }

    private companion object {
        // How strongly the empty track behind the bar is coloured.
        const val TRACK = 0.20f
    }
}
