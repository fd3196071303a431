/*
 * Drives the setup flow under Robolectric. Each test installs KeyStoreStandIn, starts a
 * ZeServerStandIn on the stubs/family folder and links to it, then builds MainActivity and reads
 * which setup screen it shows. The permission screens are walked by tapping Allow and Later and
 * flipping the shadowed grants between resumes. The done screen is checked as the schedule and
 * downloaded files change, with the main looper idled a second at a time. The calm action is
 * checked on its own, and the server is stopped after every test.
 */
package dev.symebex.ze.setup

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import dev.symebex.ze.MainActivity
import dev.symebex.ze.R
import dev.symebex.ze.Reminders
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.link.linkTablet
import dev.symebex.ze.photoJson
import dev.symebex.ze.scheduleJson
import dev.symebex.ze.screen.CalmView
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import dev.symebex.ze.sync.LinkAnswer
import dev.symebex.ze.sync.Sync
import dev.symebex.ze.sync.ThisTablet
import dev.symebex.ze.sync.ZeServer
import java.io.File
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: ZeServerStandIn

    @Before
    fun start() {
        KeyStoreStandIn.install()
        // A fresh server for each test, reading stubs/family relative to the working directory;
        // these tests do not write to it, unlike SyncTest, which copies it first.
        server = ZeServerStandIn(File("stubs/family")).start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Fails the test at once unless linking answers Linked, so later assertions never run against
     * an unlinked tablet.
     */
    private fun link() = assertTrue(linkTablet(context, server.address, server.code) is LinkAnswer.Linked)

    /**
     * setup() takes the activity through create, start and resume, and each call builds a new
     * activity; that is how the tests see what a restart would show.
     */
    private fun main(intent: Intent = Intent(context, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun ActivityController<MainActivity>.text(id: Int) = get().findViewById<TextView>(id)?.text?.toString()

    private fun ActivityController<MainActivity>.tap(id: Int) = get().findViewById<View>(id).performClick()

    /** Every grant but battery, or none of them when [none]. */
    private fun grants(none: Boolean = false) {
        // Sets three of the five grants and leaves full-screen and battery as the shadows start.
        // After grants(), a linked tablet therefore opens at the fourth of five screens, and the
        // done screen lists Full screen and Battery.
        ShadowSettings.setCanDrawOverlays(!none)
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(!none)
        ShadowAlarmManager.setCanScheduleExactAlarms(!none)
    }

    @Test
    fun eachMissingPermissionHasItsScreenInOrderWithAllowAndLater() {
        grants(none = true)
        link()
        val main = main()
        // With nothing granted, the count starts at the first of all five, overlay, and the list
        // has one line per permission with its state.
        assertEquals("1 of 5", main.text(R.id.permission_count))
        assertEquals(context.getString(R.string.permission_overlay), main.text(R.id.permission_title))
        val lines = main.get().findViewById<LinearLayout>(R.id.permission_list)
        assertEquals(5, lines.childCount)
        assertEquals("Show over other apps: off", (lines.getChildAt(0) as TextView).text.toString())

        // Allow opens the permission's page for Zé; coming back with it granted moves on.
        main.tap(R.id.permission_allow)
        // nextStartedActivity takes the intent the tap started off Robolectric's queue, so it is
        // checked here and not seen again later.
        val page = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.action)
        assertEquals("package:dev.symebex.ze", page.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // A pause and resume is what lets the screen check the grants again, and the newly granted
        // overlay moves the count from 1 of 5 to 2 of 5.
        main.pause().resume()
        assertEquals("2 of 5", main.text(R.id.permission_count))

        // Notifications: Android's prompt the first time, its settings page after that.
        main.tap(R.id.permission_allow)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main.get()).lastRequestedPermission.requestedPermissions.single())
        // Empties the started-activity queue, so the next assertion reads only the settings page
        // opened by the second tap.
        shadowOf(context).clearNextStartedActivities()
        main.tap(R.id.permission_allow)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(context).nextStartedActivity.action)

        // Later puts one off for this activity's life only.
        main.tap(R.id.permission_later)
        assertEquals(context.getString(R.string.permission_exact), main.text(R.id.permission_title))
        // A newly built activity is back on the second screen, notifications, because Later held
        // only for the activity where it was tapped.
        assertEquals("2 of 5", main().text(R.id.permission_count))

        // A page the tablet does not have: the not-found dialog.
        shadowOf(context).checkActivities(true)
        // checkActivities(true) was set just above, so starting an intent that no activity answers
        // fails as on a tablet without that page, and Allow must then show the not-found dialog.
        main.tap(R.id.permission_allow)
        assertEquals(context.getString(R.string.permission_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun doneSaysWhatIsMissingCountsTheFilesEverySecondAndClosesToCalm() {
        grants()
        link()
        val main = main()
        // Two Laters skip the remaining screens, full-screen and battery, and land on the done
        // screen.
        main.tap(R.id.permission_later)
        main.tap(R.id.permission_later)
        assertEquals("Still off: Full screen, Battery", main.text(R.id.done_missing))
        assertEquals(context.getString(R.string.done_waiting), main.text(R.id.done_state))

        val now = Instant.now()
        // A schedule with no segments and two photos, none of them downloaded yet, so the done
        // screen must count both as missing.
        assertTrue(Reminders.replace(context, scheduleJson(now, emptyList(), listOf(photoJson(1, 10, "a".repeat(64)), photoJson(2, 10, "b".repeat(64))))))
        // The done screen is expected to refresh within a second, so the main looper is run one
        // second ahead before the text is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("2 of 2 files missing", main.text(R.id.done_state))
        Reminders.replace(context, scheduleJson(now, emptyList()))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(context.getString(R.string.done_no_files), main.text(R.id.done_state))
        val store = LinkStore(context)
        val link = store.link()!!
        val tablet = ThisTablet(context, link)
        // A real sync pass against the server, built the same way as SyncTest's pass(); afterwards
        // the server's files are present and the screen says all are done.
        Sync(ZeServer(link.server, store.open(link), tablet::reading), tablet).run { false }
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(context.getString(R.string.done_all), main.text(R.id.done_state))

        main.tap(R.id.done_close)
        // Close replaces the content with a CalmView as the first child of android.R.id.content.
        assertTrue(main.get().findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) } is CalmView)
    }

    @Test
    fun theCalmActionGoesStraightToCalmAndClosesOnceLeft() {
        // No link() and no grants in this test: the ACTION_CALM intent goes to the calm screen on
        // a tablet that was never set up.
        val calm = main(Intent(MainActivity.ACTION_CALM).setClass(context, MainActivity::class.java))
        val content = calm.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as CalmView
        assertEquals("Nothing now", content.getChildAt(0).contentDescription)
        // Leaving the screen, by pause and stop, is enough for the calm activity to finish itself.
        calm.pause().stop()
        assertTrue(calm.get().isFinishing)
    }

    @Test
    fun onceLinkedARestartGoesToTheFirstMissingPermissionNotToLinking() {
        grants()
        link()
        // Linked with grants() given, a fresh MainActivity opens at the fourth of five permission
        // screens and not at the link form.
        assertEquals("4 of 5", main().text(R.id.permission_count))
    }
}
