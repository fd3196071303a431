/*
 * Builds the final setup view, made of a close button, a line of missing permissions and a line
 * about media files. The permission line is worked out once, when the screen is built, and hidden
 * when nothing is missing. The media line is recounted by `look`, which reposts itself through
 * `looking`. Attaching the view starts that loop, and detaching it stops the loop.
 */
package dev.symebex.ze.setup

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import dev.symebex.ze.R
import dev.symebex.ze.Reminders
import dev.symebex.ze.schedule.MediaFiles

/**
 * The last setup screen: which permissions are still missing, and how many media
 * files are not on the tablet yet, looked at again every [LOOK_MILLIS] while the
 * screen is on show.
 */
class DoneScreen(private val activity: Activity, onClose: () -> Unit) {

    /**
     * Inflated without a parent; whoever owns `view` attaches it.
     */
    val view: View = activity.layoutInflater.inflate(R.layout.setup_done, null)

    private val state: TextView = view.findViewById(R.id.done_state)

    /**
     * A single `Runnable` instance, so `removeCallbacks` finds the one that was posted.
     */
    private val looking = Runnable { look() }

    init {
        view.findViewById<Button>(R.id.done_close).setOnClickListener { onClose() }

        view.findViewById<TextView>(R.id.done_missing).apply {
            // `joinToString` uses its default ", " separator; an empty result hides the line.
            val missing = Permission.entries.filterNot { it.isOn(activity) }
                .joinToString { activity.getString(it.title) }
            text = activity.getString(R.string.done_missing, missing)
            visibility = if (missing.isEmpty()) View.GONE else View.VISIBLE
        }

        // Look only while the screen is attached to a window.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = look()
            override fun onViewDetachedFromWindow(v: View) {
                view.removeCallbacks(looking)
            }
        })
    }

    private fun look() {
        val media = Reminders.outlook(activity).schedule?.media
        val files = MediaFiles(activity)
        // The count runs over `orEmpty`, so a missing schedule gives 0. Example: 5 files with 2
        // absent shows `done_files` with 2 and 5.
        val absent = media.orEmpty().count { !files.has(it) }
        val text = when {
            // No schedule read yet.
            media == null -> activity.getString(R.string.done_waiting)
            media.isEmpty() -> activity.getString(R.string.done_no_files)
            absent == 0 -> activity.getString(R.string.done_all)
            else -> activity.getString(R.string.done_files, absent, media.size)
        }

        // Only repaint when the text changes.
        if (state.text.toString() != text) state.text = text
        // Reposts whatever the outcome; only detaching ends the loop.
        view.postDelayed(looking, LOOK_MILLIS)
    }

    private companion object {
        // How often the files are counted again.
        const val LOOK_MILLIS = 1_000L
    }
}
