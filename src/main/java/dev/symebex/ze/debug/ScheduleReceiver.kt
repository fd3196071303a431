/*
 * Answers debug broadcasts by the "do" extra and puts a short status word in the broadcast's
 * result data. Any other or missing action, and "flash", decode a Base64 schedule and hand it to
 * Reminders.replace; "flash" then forgets the reminders straight after applying.
 */
package dev.symebex.ze.debug

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Base64
import dev.symebex.ze.Reminders
import dev.symebex.ze.alarm.WakeReceiver
import dev.symebex.ze.sync.SyncJob

/** Debug hooks: replaces the schedule from a broadcast, forgets it, asks for a sync, or cancels the alarms. */
class ScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The sender only gets resultData back when the broadcast was sent ordered.
        resultData = when (intent.getStringExtra("do")) {
            "forget" -> ("forgotten".also { Reminders.forget(context) })
            "sync" -> ("asked".also { SyncJob.now(context) })
            "deafen" -> ("deaf".also { (0 until ALARMS).forEach { lose(context, it) } })
            "flash" -> apply(context, intent).also { Reminders.forget(context) }
            else -> apply(context, intent)
        }
    }

    private fun apply(context: Context, intent: Intent): String {
        val schedule = intent.getStringExtra("schedule").orEmpty()
        val text = try { Base64.decode(schedule, Base64.DEFAULT).decodeToString() } catch (_: IllegalArgumentException) {
            return "refused"
        }
        // Text that is not Base64 is refused; else "applied" or "refused" mirrors Reminders.replace.
        return if (Reminders.replace(context, text)) "applied" else "refused"
    }

    /**
     * The "deafen" loop calls this for request codes 0 through 9, because until leaves out ALARMS
     * itself.
     */
    private fun lose(context: Context, request: Int) {
        val flags = PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        val intent = Intent(context, WakeReceiver::class.java).setAction(WakeReceiver.ACTION_CHANGE)
        // With FLAG_NO_CREATE, getBroadcast gives null when no matching pending intent exists, so
        // only alarms already set with this request code and action get cancelled.
        PendingIntent.getBroadcast(context, request, intent, flags)?.cancel()
    }

    private companion object {
        /** Request codes from 0 up to this one are cancelled on "deafen". */
        const val ALARMS = 10
    }
}
