package dev.symebex.ze.clock

import android.app.Application
import android.provider.Settings
import dev.symebex.ze.Reminders
import dev.symebex.ze.schedule.ScheduleStore
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.screen.FamilyMark
import dev.symebex.ze.segmentJson
import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class TabletClockTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theServersTimeRunsOnAndAClockBehindTheScheduleShowsNothingAndCarriesTheMark() {
        val server = (Instant.now() + Duration.ofHours(3)).truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
        val segment = segmentJson("a-green", "green", server - Duration.ofMinutes(1), server + Duration.ofMinutes(30))
        assertTrue(Reminders.replace(context, scheduleJson(server, listOf(segment))))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertEquals(server + Duration.ofMinutes(2), TabletClock(context).now())
        assertNotNull(Reminders.outlook(context).showing)

        // A schedule generated an hour past the tablet's time.
        ScheduleStore(context).save(scheduleJson(server + Duration.ofHours(1), listOf(segment)))
        val outlook = Reminders.outlook(context)
        assertNull(outlook.showing)
        assertEquals(FamilyMark.CLOCK_WRONG, outlook.mark)
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        assertEquals(FamilyMark.CLOCK_WRONG, Reminders.outlook(context).mark)
    }
}
