/*
 * Keeps AlarmManager in step with an Outlook: plan books up to SLOTS schedule changes under
 * request codes 0 to 9 and one sync alarm under code SYNC, while soon books a short wake under
 * code SOON. Every alarm is a broadcast to WakeReceiver built by receiverIntent, so reusing a code
 * replaces that code's alarm. next reads this state back to tell whether the first change is
 * really booked.
 */
package dev.symebex.ze.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import dev.symebex.ze.MainActivity
import dev.symebex.ze.Outlook
import dev.symebex.ze.alarm.WakeReceiver.Companion.ACTION_CHANGE
import dev.symebex.ze.alarm.WakeReceiver.Companion.ACTION_SYNC
import dev.symebex.ze.clock.TabletClock
import dev.symebex.ze.screen.FamilyMark
import dev.symebex.ze.setup.Permission
import dev.symebex.ze.sync.nextSyncAfter
import java.time.Instant

/**
 * Books an alarm for each coming change of the schedule, and one for the next
 * sync, all of them waking [WakeReceiver].
 */
class Alarms(private val context: Context) {

    private val manager = context.getSystemService(AlarmManager::class.java)

    /** Books the next [SLOTS] changes and cancels the slots left over. */
    fun plan(outlook: Outlook) {
        val clock = TabletClock(context)
        val changes = outlook.changes(SLOTS).map(clock::onTheWall)

        (0 until SLOTS).forEach { slot -> changes.getOrNull(slot)?.let { set(slot, it) } ?: cancel(slot) }
        planSync(outlook)
        Log.i("Ze", "alarms=${changes.size}")
    }

    /**
     * The next change, if an alarm is booked for it; with exact alarms, only if
     * the system's next alarm clock is not later than that change.
     */
    fun next(outlook: Outlook): Instant? {
        val boundary = outlook.changes(1).firstOrNull() ?: return null
        // FLAG_NO_CREATE only looks up slot 0; null means no change alarm is booked, as cancel
        // also cancels the PendingIntent itself.
        if (receiverIntent(0, PendingIntent.FLAG_NO_CREATE) == null) return null
        if (!Permission.EXACT_ALARMS.isOn(context)) return boundary
        val booked = manager.nextAlarmClock?.triggerTime ?: return null
        // Allows ROUNDING_MILLIS of slack: for a change at wall millis 60_000, a booked 60_900
        // returns the change and a booked 61_500 returns null.
        return boundary.takeIf { booked <= TabletClock(context).onTheWall(boundary).toEpochMilli() + ROUNDING_MILLIS }
    }

    /** An alarm clock where exact alarms are allowed, an inexact waking alarm otherwise. */
    private fun set(slot: Int, at: Instant) {
        // FLAG_UPDATE_CURRENT creates the intent when it is missing, so it is not null here, and a
        // new time for the slot replaces the old one.
        val intent = checkNotNull(receiverIntent(slot, PendingIntent.FLAG_UPDATE_CURRENT))
        if (Permission.EXACT_ALARMS.isOn(context)) {
            manager.setAlarmClock(AlarmManager.AlarmClockInfo(at.toEpochMilli(), openApp()), intent)
        } else {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toEpochMilli(), intent)
        }
    }

    /** Cancels the slot's alarm only if one is booked. */
    private fun cancel(slot: Int) {
        receiverIntent(slot, PendingIntent.FLAG_NO_CREATE)?.let {
            manager.cancel(it)
            it.cancel()
        }
    }

    private fun planSync(outlook: Outlook) {
        // No sync is booked while the mark is CLOCK_WRONG, without a schedule, or when
        // nextSyncAfter gives null; any old sync alarm is then cancelled.
        val at = if (outlook.mark == FamilyMark.CLOCK_WRONG) null else outlook.schedule?.nextSyncAfter(outlook.now)
        val intent = checkNotNull(receiverIntent(SYNC, PendingIntent.FLAG_UPDATE_CURRENT))
        if (at == null) {
            manager.cancel(intent)
        } else {
            val wallMillis = TabletClock(context).onTheWall(at).toEpochMilli()
            if (Permission.EXACT_ALARMS.isOn(context)) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wallMillis, intent)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, wallMillis, intent)
            }
        }
    }

    /** Wakes the receiver again in [SOON_MILLIS], if exact alarms are allowed. */
    fun soon() {
        if (!Permission.EXACT_ALARMS.isOn(context)) return
        val intent = checkNotNull(receiverIntent(SOON, PendingIntent.FLAG_UPDATE_CURRENT))
        // Counted in elapsed realtime, so wall-clock changes do not move it; its intent carries
        // ACTION_CHANGE, since only code SYNC maps to ACTION_SYNC.
        manager.setExactAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + SOON_MILLIS,
            intent,
        )
    }

    private fun receiverIntent(slot: Int, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            context,
            slot,
            Intent(context, WakeReceiver::class.java).setAction(if (slot == SYNC) ACTION_SYNC else ACTION_CHANGE),
            PendingIntent.FLAG_IMMUTABLE or flags,
        )

    /** What the system's alarm-clock display opens. */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_CALM), PendingIntent.FLAG_IMMUTABLE,
    )

    private companion object {
        const val SLOTS = 10
        const val ROUNDING_MILLIS = 1_000L
        const val SYNC = 100
        const val SOON = 101
        const val SOON_MILLIS = 10_000L
    }
}
