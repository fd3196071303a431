package dev.symebex.ze.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import dev.symebex.ze.Reminders
import dev.symebex.ze.link.linkTablet
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.segmentJson
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class AlarmsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val now = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private fun minutes(n: Long) = now + Duration.ofMinutes(n)

    /** Six reds of a minute every 20 minutes from 30 minutes ahead, after a green occurrence 15 minutes ahead. */
    private fun schedule() = scheduleJson(
        now,
        listOf(segmentJson("walk-green", "green", minutes(15), minutes(20))) +
            (0L until 6).map { segmentJson("lunch$it-red", "red", minutes(30 + 20 * it), minutes(31 + 20 * it), sound = false) },
    )

    private fun changes() = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == WakeReceiver.ACTION_CHANGE }

    private fun sync() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == WakeReceiver.ACTION_SYNC }

    /** Seconds from [from] to [to], both wall-clock millis. */
    private fun seconds(from: Long, to: Long) = Math.round((to - from) / 1000.0)

    @Test
    fun tenComingChangesAreAlarmClocksWithExactAlarmsAndTheSyncComesTenThenTwoMinutesAhead() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(Reminders.replace(context, schedule()))
        val booked = changes().sortedBy { it.triggerAtMs }
        assertEquals(10, booked.size)
        assertTrue(booked.all { it.alarmClockInfo != null })
        val green = booked.first().triggerAtMs
        assertEquals(listOf(0L, 300, 900, 960, 2100), booked.take(5).map { seconds(green, it.triggerAtMs) })
        assertEquals(-600L, seconds(green, sync().triggerAtMs))
        assertEquals(0L, sync().windowLengthMs)

        // Past the 10-minute one, the next sync is 2 minutes ahead of the green.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6))
        Reminders.refresh(context)
        assertEquals(-120L, seconds(changes().minOf { it.triggerAtMs }, sync().triggerAtMs))
    }

    @Test
    fun withoutExactAlarmsTheyAreInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertTrue(Reminders.replace(context, schedule()))
        assertEquals(10, changes().size)
        assertTrue(changes().all { it.alarmClockInfo == null && it.windowLengthMs != 0L })
        assertNull(sync().alarmClockInfo)
    }

    @Test
    fun bootAndClockChangesRefreshTheAlarmsAndKeepTheSyncGoing() {
        KeyStoreStandIn.install()
        val server = ZeServerStandIn(File("stubs/family")).start()
        try {
            linkTablet(context, server.address, server.code)
            assertTrue(Reminders.replace(context, schedule()))
            val scheduler = context.getSystemService(JobScheduler::class.java)
            scheduler.cancelAll()
            context.getSystemService(AlarmManager::class.java).cancelAll()
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(10, changes().size)
            assertEquals(listOf(2), scheduler.allPendingJobs.map { it.id })
            context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(context.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(scheduler.getPendingJob(1))
        } finally {
            server.stop()
        }
    }
}
