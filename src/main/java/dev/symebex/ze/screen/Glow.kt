/*
 * Paints a view's background in the colour for a light. While the light is calling, it repaints
 * every 40 ms through the view's animation queue and holds the window at full brightness. show
 * records the light and the elapsedRealtime it started at. paint cancels any queued repaint first,
 * so only one is pending, then takes the colour from glowing and pulseAt. After two minutes, or
 * with no start time, it paints once and hands brightness back to the system.
 */
package dev.symebex.ze.screen

import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import dev.symebex.ze.attention.LIGHT_MILLIS
import dev.symebex.ze.attention.glowing
import dev.symebex.ze.attention.pulseAt
import dev.symebex.ze.schedule.Light

/**
 * The colour on the glass, pulsing while its light is still calling.
 */
class Glow(private val view: View) {

    private var light: Light? = null

    /** `elapsedRealtime`, not `now` — nothing moves on the wall clock's say-so. */
    private var since: Long? = null

    fun show(light: Light, since: Long?) {
        this.light = light
        this.since = since
        paint()
    }

    /**
     * Starts painting again, through the view's own queue.
     */
    fun resume() {
        view.post(painting)
    }

    fun pause() {
        view.removeCallbacks(painting)
    }

    /**
     * A single Runnable instance lets removeCallbacks in pause find exactly what was posted.
     */
    private val painting = Runnable(::paint)

    private fun paint() {
        pause()
        val light = light ?: return

        // Example: since 30,000 ms ago gives an elapsed of 30,000, which is under 120,000, so it
        // calls. A null since means it never calls and the pulse is 0.
        val elapsed = since?.let { SystemClock.elapsedRealtime() - it }
        // It calls for the first two minutes.
        val calling = elapsed != null && elapsed < LIGHT_MILLIS
        val colour = light.glowing(elapsed?.let(::pulseAt) ?: 0f)

        view.setBackgroundColor(colour)

        // The colour is set even when the view is detached, but brightness and the next frame need
        // a window, so the loop stops here until resume.
        if (!view.isAttachedToWindow) return

        brighten(calling)

        // While it calls, the colour is painted again frame after frame.
        if (calling) view.postOnAnimationDelayed(painting, FRAME_MILLIS)
    }

    /**
     * Full brightness while calling; the system's own brightness otherwise.
     */
    private fun brighten(up: Boolean) {
        val window = view.rootView
        // If the root view's params are not window params, brightness is left alone.
        val params = window.layoutParams as? WindowManager.LayoutParams ?: return

        val want = if (up) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE

        // Skipping an unchanged value avoids relaying out the window on every frame.
        if (params.screenBrightness == want) return

        params.screenBrightness = want
        view.context.getSystemService(WindowManager::class.java).updateViewLayout(window, params)
    }

    private companion object {
        /** Delay between frames while calling. */
        const val FRAME_MILLIS = 40L
    }
}
