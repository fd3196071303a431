/*
 * Handles the wakes that the app's alarms and the system broadcasts bring. After filtering to
 * known actions, it holds a partial wake lock, refreshes the reminders, keeps the sync job going,
 * and for the actions in ASKING also asks for a sync at once. Alarms sends ACTION_CHANGE for
 * schedule changes and ACTION_SYNC for the sync alarm.
 */
package dev.symebex.ze.alarm

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import dev.symebex.ze.Reminders
import dev.symebex.ze.sync.SyncJob

/**
 * Woken by the app's alarms and by boot, update and clock changes: refreshes
 * the reminders and keeps the sync going, asking for one at once on some.
 */
class WakeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored before the wake lock is taken.
        if (intent.action !in ACTIONS) return
        Log.i("Ze", "woken by ${intent.action}")

        // Keeps the CPU awake for a while, released by its timeout.
        context.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ze:wake")
            .acquire(AWAKE_MILLIS)
        Reminders.refresh(context)
        SyncJob.keepGoing(context)
        // Plain boot, package replacement, time-zone and permission changes only refresh;
        // LOCKED_BOOT_COMPLETED and ACTION_TIME_CHANGED also sync.
        if (intent.action in ASKING) SyncJob.now(context)
    }

    companion object {
        /** A change of the schedule is due. */
        const val ACTION_CHANGE = "dev.symebex.ze.CHANGE"
        /**
         * Sent by the sync alarm that Alarms books; it also asks for a sync at once.
         */
        const val ACTION_SYNC = "dev.symebex.ze.SYNC"

        /** How long the wake lock is held. */
        private const val AWAKE_MILLIS = 10_000L

        /** Actions that also ask for a sync right away. */
        private val ASKING = setOf(
            ACTION_SYNC,
            Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
        )

        private val ACTIONS = setOf(
            ACTION_CHANGE, ACTION_SYNC,
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
            AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED,
        )
    }
}
