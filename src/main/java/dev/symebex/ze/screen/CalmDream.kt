/*
 * Runs the calm screen as an Android dream and keeps a static record of the running instance, so
 * other code can ask whether it is showing or end it. The record is set when dreaming starts and
 * cleared when that same instance stops or is woken by end.
 */
package dev.symebex.ze.screen

import android.service.dreams.DreamService
import dev.symebex.ze.Reminders

/**
 * The screen's dream: a dark, calm view with the family mark, if any.
 */
class CalmDream : DreamService() {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isFullscreen = true
        isScreenBright = false
        setContentView(CalmView(this, Reminders.outlook(this).mark))
    }

    override fun onDreamingStarted() {
        super.onDreamingStarted()
        current = this
        // A running reminder service refreshes now that the dream is showing.
        ReminderService.running?.refresh()
    }

    override fun onDreamingStopped() {
        // The identity check keeps a late stop of an older dream from clearing a newer dream's
        // record.
        if (current === this) current = null
        super.onDreamingStopped()
    }

    companion object {
        private var current: CalmDream? = null

        val showing: Boolean
            get() = current != null

        /** Wakes the dream that is showing, if any. */
        fun end() {
            current?.wakeUp()
            current = null
        }
    }
}
