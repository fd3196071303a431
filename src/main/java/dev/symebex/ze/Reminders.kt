/*
 * Funnels every change of schedule or stored state through refresh(), which rebuilds the outlook,
 * plans alarms and then starts the foreground reminder service or closes a leftover wake screen.
 * replace() validates and saves a downloaded schedule and syncs the clock before refreshing, while
 * forget() wipes stored state and then refreshes so the alarms fall back to an empty outlook. The
 * methods that touch state are synchronized on this object, so a replace, forget and refresh never
 * interleave.
 */
package dev.symebex.ze

import android.content.Context
import android.content.Intent
import android.util.Log
import dev.symebex.ze.alarm.Alarms
import dev.symebex.ze.attention.CallMemory
import dev.symebex.ze.clock.Reading
import dev.symebex.ze.clock.TabletClock
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.schedule.InvalidSchedule
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.Schedule
import dev.symebex.ze.schedule.ScheduleJson
import dev.symebex.ze.schedule.ScheduleStore
import dev.symebex.ze.screen.ReminderService
import dev.symebex.ze.screen.WakeActivity
import dev.symebex.ze.sync.SyncJob
import java.io.IOException

const val TAG = "Ze"

/**
 * The one place where a schedule, the clock and the alarms meet.
 */
object Reminders {
    /**
     * Takes a downloaded schedule: reads it, saves it, syncs the clock to it and refreshes.
     * Returns false if the schedule was refused.
     */
    @Synchronized
    fun replace(context: Context, text: String, arrived: Reading = TabletClock(context).reading()): Boolean {
        // Read before writing: a bad download must never cost us the last good schedule.
        val schedule: Schedule = try { ScheduleJson.read(text) } catch (e: InvalidSchedule) {
            Log.w(TAG, "schedule refused: ${e.message}")
            return false
        }
        try {
            // A failed save returns before the clock is synced, so the clock and alarms stay as
            // they were.
            ScheduleStore(context).save(text)
        } catch (e: IOException) {
            Log.w(TAG, "schedule refused: it could not be saved")
            return false
        }

        // The clock is synced to the later of the server's time and when the schedule was generated.
        TabletClock(context).synced(maxOf(schedule.serverNow, schedule.generatedAt), arrived)

        refresh(context)
        return true
    }

    /**
     * Erases everything: the sync jobs first, then the link, the schedule, the media, the call
     * memory and the clock.
     */
    @Synchronized
    fun forget(context: Context) {
        // Cancelled first so no scheduled sync runs again against the state being cleared.
        SyncJob.cancelAll(context)
        LinkStore(context).clear()
        ScheduleStore(context).clear()
        MediaFiles(context).clear()
        CallMemory(context).clear()
        TabletClock(context).forget()
        Log.i(TAG, "everything was erased")
        // With the schedule gone, the outlook carries no schedule and the alarms are planned from
        // that.
        refresh(context)
    }

    /**
     * Where we stand right now, from the stored schedule and the tablet's clock.
     */
    @Synchronized
    fun outlook(context: Context): Outlook {
        val schedule = ScheduleStore(context).load()
        val clock = TabletClock(context)
        // Without a stored schedule there is no reference time, so the clock is never judged
        // wrong.
        val wrong = schedule != null && clock.isWrong(schedule.generatedAt)
        return Outlook(schedule, clock.now(), wrong, clock.lastSync())
    }

    /**
     * Aligns what the tablet does with what it knows — its alarms, and the colour — with where
     * we stand.
     */
    @Synchronized
    fun refresh(context: Context) {
        val outlook = outlook(context)

        // Alarms are planned on every path.
        Alarms(context).plan(outlook)

        // When this returns true, the service is left to update itself and no new start is
        // requested.
        if (ReminderService.refreshRunning()) return

        // Nothing to show: close any leftover wake screen.
        if (outlook.showing == null) {
            WakeActivity.closeLeftover()
            return
        }

        try {
            // On Android this can throw IllegalStateException when the system forbids starting a
            // foreground service from the background; the catch hands that to the retry path.
            context.startForegroundService(Intent(context, ReminderService::class.java))
        } catch (refused: IllegalStateException) {
            notStarted(context, refused)
        }
    }

    /**
     * When the colour refuses to start, the alarms are asked to try again soon.
     */
    fun notStarted(context: Context, refused: RuntimeException) {
        Log.w(TAG, "the colour could not start: ${refused.javaClass.simpleName}")
        // The exception is only logged by class name and not rethrown, so refresh() returns
        // normally.
        Alarms(context).soon()
    }
}
