package dev.symebex.ze.debug

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import dev.symebex.ze.alarm.WakeReceiver
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.link.linkTablet
import dev.symebex.ze.schedule.ScheduleStore
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.segmentJson
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import java.io.File
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val now = Instant.now()
    private val schedule = scheduleJson(now, listOf(segmentJson("a-green", "green", now + Duration.ofHours(1), now + Duration.ofHours(2))))

    /** Sends the debug broadcast with these extras, ordered, and gives back its result data. */
    private fun send(vararg extras: Pair<String, String>): String? {
        val intent = Intent("dev.symebex.ze.debug").setClass(context, ScheduleReceiver::class.java)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        var answer: String? = null
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                answer = resultData
            }
        }, null, Activity.RESULT_OK, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    private fun encoded(text: String) = Base64.encodeToString(text.encodeToByteArray(), Base64.DEFAULT)

    private fun changeAlarm() = PendingIntent.getBroadcast(
        context, 0, Intent(context, WakeReceiver::class.java).setAction(WakeReceiver.ACTION_CHANGE),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
    )

    @Test
    fun eachDebugWordDoesWhatItSays() {
        assertEquals("applied", send("schedule" to encoded(schedule)))
        assertEquals("a-green", ScheduleStore(context).load()?.segments?.single()?.id)
        assertNotNull(changeAlarm())

        assertEquals("refused", send("schedule" to encoded("{\"change_seq\": 1}")))
        assertEquals("a-green", ScheduleStore(context).load()?.segments?.single()?.id)

        assertEquals("deaf", send("do" to "deafen"))
        assertNull(changeAlarm())

        assertEquals("applied", send("do" to "flash", "schedule" to encoded(schedule)))
        assertNull(ScheduleStore(context).load())

        KeyStoreStandIn.install()
        val server = ZeServerStandIn(File("stubs/family")).start()
        try {
            linkTablet(context, server.address, server.code)
            context.getSystemService(JobScheduler::class.java).cancelAll()
            assertEquals("asked", send("do" to "sync"))
            assertNotNull(context.getSystemService(JobScheduler::class.java).getPendingJob(1))
            assertEquals("forgotten", send("do" to "forget"))
            assertNull(LinkStore(context).link())
        } finally {
            server.stop()
        }
    }
}
