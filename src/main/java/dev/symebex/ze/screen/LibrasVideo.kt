/*
 * Decides whether a muted, looping MediaPlayer should run, and funnels every relevant event
 * through playOrStop to do it: attaching, window visibility, screen state, surface arrival and
 * retries. playOrStop releases the player as soon as any condition fails. It builds a new one only
 * when all hold and none exists. Player callbacks record the video size in shape, which drives
 * measuring and layout through pictureBox and fitInside. failed tears everything down and may post
 * tryAgain. The player and its Surface are created together in play and released together in stop.
 *
 * Pure helpers for LibrasVideo: fitInside letterboxes the video inside its view, and
 * worthAnotherTry decides whether a failure schedules a retry.
 */
package dev.symebex.ze.screen

import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.Log
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.io.File
import java.io.IOException

/**
 * Plays a muted, looping video fitted inside the panel, but only while the view is attached, its window is
 * visible, the screen is on and the [TextureView] has a surface.
 *
 * The picture stays transparent until the first frame has been drawn at the video's size, so only the
 * panel's background shows before that and after a failure.
 */
class LibrasVideo(context: Context) : ViewGroup(context), TextureView.SurfaceTextureListener {

    /**
     * Not opaque, so any transparency in the picture lets the panel's background show through.
     */
    private val picture = TextureView(context).apply { isOpaque = false; surfaceTextureListener = this@LibrasVideo }
    private var file: File? = null
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Video size in pixels as reported by the player; while null, the picture fills the whole
     * view.
     */
    private var shape: Pair<Int, Int>? = null
    private var screenOn = true
    /**
     * Time on the elapsedRealtime clock when playback started, or 0 if it never started, in which
     * case failed counts no time played.
     */
    private var startedAt = 0L
    /**
     * Every pass through playOrStop or stop removes it, so at most one retry is pending.
     */
    private val tryAgain = Runnable(::playOrStop)

    init {
        addView(picture)
        hide()
    }

    /** Plays [file] over a background of the [panel] color; a null [file] shows only the background. */
    fun show(file: File?, panel: Int) {
        // Set on every call, even for the same file, so a new panel color applies without
        // restarting the video.
        background = GradientDrawable().apply { setColor(panel) }
        // The same file, including null twice, leaves the current playback running.
        if (file == this.file) return
        // The old player is released and the picture hidden first, so no frame of the old video
        // shows at the new video's shape.
        stop()
        hide()
        this.file = file
        playOrStop()
    }

    private fun playOrStop() {
        removeCallbacks(tryAgain)
        val file = this.file
        if (file == null || !isAttachedToWindow || windowVisibility != View.VISIBLE || !screenOn || !picture.isAvailable) {
            stop()
        } else if (player == null) {
            play(file)
        }
    }

    private fun play(file: File) {
        // Stored in the field before setup, so a failure while setting up still lets stop release
        // it.
        val player = MediaPlayer().also { player = it }
        startedAt = 0
        try {
            player.setDataSource(file.path)
            player.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()
            )
            player.setVolume(0f, 0f)
            player.isLooping = true
            // The Surface wraps the TextureView's texture and is kept in a field so stop can
            // release it along with the player.
            val display = Surface(picture.surfaceTexture)
            player.setSurface(display)
            surface = display
            // The picture stays hidden until this size has been laid out; see
            // onSurfaceTextureUpdated.
            player.setOnVideoSizeChangedListener { _, width, height ->
                shape = width to height
                requestLayout()
            }
            player.setOnPreparedListener { prepared ->
                startedAt = SystemClock.elapsedRealtime()
                prepared.start()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener { _, what, extra ->
                failed("$what $extra")
                true
            }
            // With looping on, reaching completion means playback ended unexpectedly, so it counts
            // as a failure.
            player.setOnCompletionListener { failed("incomplete") }
            player.prepareAsync()
        } catch (error: IOException) {
            failed(error.javaClass.simpleName)
        } catch (error: RuntimeException) {
            failed(error.javaClass.simpleName)
        }
    }

    private fun failed(reason: String) {
        // Example: started at 10 000 and failing at 130 000 gives 120 000 ms played, so a retry
        // follows 5 s later; a player that never started gives 0, so there is no retry.
        val playedMillis = if (startedAt == 0L) 0L else SystemClock.elapsedRealtime() - startedAt
        Log.w("Ze", "the video cannot play: $reason")
        stop()
        hide()
        // The retry runs playOrStop, which plays again only if every condition still holds, since
        // stop has left player null.
        if (worthAnotherTry(playedMillis)) postDelayed(tryAgain, TRY_AGAIN_MILLIS)
    }

    /**
     * Does not hide the picture; callers that need it transparent also call hide. The player is
     * released before the Surface it draws into.
     */
    private fun stop() {
        removeCallbacks(tryAgain)
        player?.release()
        player = null
        surface?.release()
        surface = null
    }

    /** Drawn but faded out until the first frame lands. */
    private fun hide() {
        shape = null
        picture.alpha = 0f
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(width, height)
        // The picture is measured at exactly the box that onLayout places it in, so the two agree.
        val box = pictureBox(width, height)
        picture.measure(
            MeasureSpec.makeMeasureSpec(box.width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(box.height, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val box = pictureBox(right - left, bottom - top)
        picture.layout(box.left, box.top, box.right, box.bottom)
    }

    /**
     * Example: a 1000×800 view with a 640×360 video gives a 1000×562 box at top 119; with no size
     * yet, or a zero size, it is the whole view.
     */
    private fun pictureBox(width: Int, height: Int) =
        shape?.let { (videoWidth, videoHeight) -> fitInside(width, height, videoWidth, videoHeight) }
            ?: Box(0, 0, width, height)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // screenOn is taken from the display on attach; after that, onScreenStateChanged keeps it
        // current.
        screenOn = display?.state != Display.STATE_OFF
        playOrStop()
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        playOrStop()
    }

    override fun onScreenStateChanged(screenState: Int) {
        super.onScreenStateChanged(screenState)
        screenOn = screenState == View.SCREEN_STATE_ON
        playOrStop()
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = playOrStop()

    /**
     * The Surface wraps the same texture whatever its size, so a size change needs nothing.
     */
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player and the Surface are released first; returning true lets the TextureView
        // release the texture.
        stop()
        hide()
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        // Shows the picture once a frame arrives after the size is known and laid out, so the
        // first visible frame is already fitted; the alpha check keeps this to once per showing.
        if (picture.alpha == 0f && shape != null && player != null && !isLayoutRequested) {
            picture.alpha = 1f
            Log.i("Ze", "the video plays")
        }
    }

    private companion object {
        const val TRY_AGAIN_MILLIS = 5_000L
    }
}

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
