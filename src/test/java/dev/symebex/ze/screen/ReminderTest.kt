/*
 * Runs ReminderService under Robolectric from the schedule onwards. Each test writes a schedule
 * with Reminders.replace, takes the service start that call queues, and creates and starts the
 * service by hand. It then checks overlay windows, notifications, started activities, audio focus
 * and "ring=" log lines while moving the main looper's clock. Every controller built is kept in a
 * list so the @After step destroys it and drains the looper, leaving no overlay or pending
 * callback for the next test.
 */
package dev.symebex.ze.screen

import android.app.Application
import android.app.KeyguardManager
import android.media.AudioManager
import android.view.View
import android.view.WindowManager
import dev.symebex.ze.Reminders
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.segmentJson
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds each controller that started() builds; a test that destroys one itself also clears the
     * list, so stop() does not destroy it a second time.
     */
    private val services = mutableListOf<ServiceController<ReminderService>>()

    @After
    fun stop() {
        services.forEach { it.destroy() }
        // Runs whatever the destroy calls posted, so their cleanup ends inside this test rather
        // than leaking into the next.
        ShadowLooper.idleMainLooper()
    }

    /** Applies a schedule of one segment of [colour] that started a second ago and lasts [minutes]. */
    private fun apply(colour: String, minutes: Long = 5, sound: Boolean = true) {
        // The segment starts one second in the past, so it is already running when applied. Its id
        // is "a-" plus the colour, so applying a second colour makes a different segment rather
        // than the same one again.
        val now = Instant.now()
        val segment = segmentJson("a-$colour", colour, now - Duration.ofSeconds(1), now + Duration.ofMinutes(minutes), sound)
        assertTrue(Reminders.replace(context, scheduleJson(now, listOf(segment))))
    }

    /** The service Reminders started, created and started as Android would. */
    private fun started(): ReminderService {
        // Reminders.replace only records a start intent on the shadow application. The intent is
        // taken here and then cleared, so the next call to started() sees only a start made after
        // this one.
        val intent = shadowOf(context).nextStartedService
        assertNotNull(intent)
        shadowOf(context).clearStartedServices()
        // Calls create() and then startCommand with flags 0 and start id 1, in the order Android
        // uses. The controller goes into services before get() hands back the instance.
        return Robolectric.buildService(ReminderService::class.java, intent).create().startCommand(0, 1).also { services += it }.get()
    }

    /**
     * Only windows of type TYPE_APPLICATION_OVERLAY count; any other window the shadow window
     * manager holds is ignored.
     */
    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(WindowManager::class.java)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * single() fails when there are zero overlays or several, so every title check also asserts
     * that exactly one overlay is up.
     */
    private fun title() = (overlays().single().layoutParams as WindowManager.LayoutParams).title.toString()

    /**
     * Counts the log lines with tag "Ze" that start with "ring=", which is how the rings are
     * observed.
     */
    private fun rings() = ShadowLog.getLogsForTag("Ze").count { it.msg.startsWith("ring=") }

    /**
     * Moves the main looper's clock on by whole seconds and runs every task that falls due in that
     * span.
     */
    private fun pass(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    @Test
    fun aRunningSegmentCoversOtherAppsInTheForegroundAndNothingIsLeftWhenItEnds() {
        ShadowSettings.setCanDrawOverlays(true)
        apply("green")
        val service = started()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("ZeCover", title())
        assertTrue(overlays().single() is LightView)

        // An empty schedule with seq 2 replaces the first one, and the service stops itself within
        // a second. The overlay only goes once the service is destroyed, so the test destroys the
        // controller and empties the list itself.
        assertTrue(Reminders.replace(context, scheduleJson(Instant.now(), emptyList(), seq = 2)))
        pass(1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        services.single().destroy()
        services.clear()
        assertEquals(emptyList<View>(), overlays())
    }

    @Test
    fun yellowCoversForTwoMinutesThenShrinksToTheStripAndRedIsAStrip() {
        ShadowSettings.setCanDrawOverlays(true)
        apply("yellow", sound = false)
        started()
        assertEquals("ZeCover", title())
        // 119 s after the start the cover is still up, and 2 s later, at 121 s, it has become the
        // strip. The switch to the strip therefore falls between those two moments.
        pass(119)
        assertEquals("ZeCover", title())
        pass(2)
        assertEquals("ZeStrip", title())
        // Applying red while the yellow strip is up still leaves exactly one overlay, a StripView.
        apply("red")
        pass(1)
        assertEquals("ZeStrip", title())
        assertTrue(overlays().single() is StripView)
    }

    @Test
    fun aLockedTabletGetsTheWakeScreenAndWithoutOverlaysTheFullScreenNotification() {
        // Overlays are not allowed in this test. A locked tablet therefore gets WakeActivity plus
        // a notification on the "wake" channel with a full-screen intent, and no overlay is added.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        apply("red")
        started()
        assertEquals(WakeActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        val wake = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .single { it.fullScreenIntent != null }
        assertEquals("wake", wake.channelId)
        assertEquals(emptyList<View>(), overlays())
    }

    @Test
    fun aCallRingsSixTimesTwelveSecondsApartPulsesForTwoMinutesAndNeverTwice() {
        ShadowSettings.setCanDrawOverlays(true)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        // With music reported as active, the first ring must come with an audio focus request.
        audio.setIsMusicActive(true)
        apply("green")
        started()
        assertEquals(1, rings())
        assertNotNull(audio.lastAudioFocusRequest)
        val window = overlays().single()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, (window.layoutParams as WindowManager.LayoutParams).screenBrightness)
        // Rings fall at 0, 12, 24, 36, 48 and 60 s. None comes by 11 s, the second comes at 12 s,
        // six are done by 60 s, and nothing more comes by 72 s.
        pass(11)
        assertEquals(1, rings())
        pass(1)
        assertEquals(2, rings())
        pass(48)
        assertEquals(6, rings())
        pass(12)
        assertEquals(6, rings())
        // At 132 s, past the two minutes of pulsing, the overlay's brightness is back to
        // BRIGHTNESS_OVERRIDE_NONE.
        pass(60)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, (window.layoutParams as WindowManager.LayoutParams).screenBrightness)

        // A new service for the same segment, as after a restart, does not call again.
        services.single().destroy()
        services.clear()
        // Destroying the service gives back the audio focus it took.
        assertNotNull(audio.lastAbandonedAudioFocusRequest)
        // refresh queues a new start for the same schedule. The count staying at six shows that
        // the segment that already rang does not ring again.
        Reminders.refresh(context)
        started()
        assertEquals(6, rings())
    }

    @Test
    fun aReminderEndsTheDreamAndShowsOverTheLockScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        val dream = Robolectric.buildService(CalmDream::class.java).create().get()
        // onDreamingStarted sets CalmDream.showing. A reminder must clear it and open WakeActivity
        // instead of adding an overlay.
        dream.onDreamingStarted()
        assertTrue(CalmDream.showing)
        apply("green")
        started()
        assertFalse(CalmDream.showing)
        assertEquals(WakeActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        assertNull(overlays().firstOrNull())
    }
}
