/*
 * A foreground service that decides where the current reminder should appear (cover, strip, wake
 * screen or nowhere), puts it there, and stops itself once nothing is showing. onStartCommand
 * makes it foreground and claims the companion's current slot under the Reminders lock. refresh
 * reads the outlook under that same lock, builds a Tablet snapshot, picks a Surface with
 * surfaceFor, and posts itself again for just after the next change. Screen-on and unlock
 * broadcasts, changes to the draw-over-apps permission and refreshRunning all lead into refresh on
 * the main thread. The lit and wokeLocked fields carry state from one refresh to the next.
 */
package dev.symebex.ze.screen

import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import dev.symebex.ze.R
import dev.symebex.ze.Reminders
import dev.symebex.ze.attention.Attention
import dev.symebex.ze.attention.OtherSound
import dev.symebex.ze.schedule.Segment
import dev.symebex.ze.sync.NetworkWatch

import java.time.Duration

class ReminderService : Service() {

    /**
     * Assigned in onCreate before the receiver and the permission watch are registered, so their
     * callbacks always find these set.
     */
    private lateinit var overlay: Overlay
    private lateinit var attention: Attention
    private lateinit var otherSound: OtherSound
    private val network by lazy { NetworkWatch(this) }
    private val main = Handler(Looper.getMainLooper())

    /**
     * The segment last shown while the screen was interactive; it is matched by both id and start,
     * so the same segment at another start counts as a different reminder.
     */
    private var lit: Segment? = null
    /**
     * Whether the tablet was locked when the wake screen was last chosen.
     */
    private var wokeLocked = false

    // Watching whether the tablet is awake, to know which surface to use.
    private val tabletUse = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Screen off only stops the attention, and only when the showing reminder is the one
            // that was lit; it does not refresh.
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                val active = Reminders.outlook(this@ReminderService).showing
                val stopping = active != null &&
                    lit != null &&
                    active.segment.id == lit!!.id &&
                    active.segment.start == lit!!.start
                if (stopping) attention.stop()
            } else {
                // Unlocking counts only after the wake screen went up on a locked tablet: locked
                // gives WAKE and wokeLocked true, then ACTION_USER_PRESENT clears waking, so the
                // next surface is the cover or the strip.
                val unlocked = intent.action == Intent.ACTION_USER_PRESENT && wokeLocked
                refresh(unlocked = unlocked)
            }
        }
    }

    // Refresh when the permission to draw over other apps changes.
    private val permission = AppOpsManager.OnOpChangedListener { _, _ ->
        main.post { refresh() }
    }

    // Refreshes the reminders at the next change of what is shown.
    private val nextChange = Runnable { Reminders.refresh(this) }

    val callingSince: Long?
        get() = attention.lightSince

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        overlay = Overlay(this)
        attention = Attention(this)
        otherSound = OtherSound(this)
        network.start()
        getSystemService(AppOpsManager::class.java)
            .startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, packageName, permission)
        registerReceiver(tabletUse, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        })
    }

    /**
     * The slot is claimed only after goForeground succeeds; if it fails, the service stops and
     * returns START_NOT_STICKY so the system does not restart it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Claim the service under the reminders' lock, the same one refresh holds.
        synchronized(Reminders) {
            try {
                goForeground()
                // A later instance that claims the slot turns every refresh of the earlier one
                // into a no-op.
                current = this
            } catch (why: IllegalStateException) {
                stopSelf()
                Reminders.notStarted(this, why)
                return START_NOT_STICKY
            } catch (why: SecurityException) {
                stopSelf()
                Reminders.notStarted(this, why)
                return START_NOT_STICKY
            }
        }
        refresh()
        return START_STICKY
    }

    // Put up what the tablet should show now, and stop the service when nothing
    // is showing. Putting the reminder aside shows the strip unless it covers.
    fun refresh(putAside: Boolean = false, unlocked: Boolean = false) {
        val outlook = synchronized(Reminders) {
            // A refresh from a service that lost the claim must do nothing,
            // or it would take down the service that holds it now.
            if (current != this) return
            val outlook = Reminders.outlook(this)
            // stopSelf does not end the service at once, so refresh carries on, drops the pending
            // wake-up and logs show=NONE before returning below.
            if (outlook.showing == null) {
                current = null
                stopSelf()
            }
            outlook
        }
        val showing = outlook.showing

        // Drop the pending wake-up; it is posted again below.
        main.removeCallbacks(nextChange)

        val awake = getSystemService(PowerManager::class.java).isInteractive
        // While the dream is up the screen counts as off, which leads to WAKE; turnedOff is set
        // once the screen goes off on the lit reminder, so that reminder stays hidden until
        // another segment or start is showing.
        val tablet = Tablet(
            locked = getSystemService(KeyguardManager::class.java).isKeyguardLocked,
            screenOn = awake && !CalmDream.showing,
            waking = WakeActivity.showing && !unlocked,
            putAside = putAside,
            turnedOff = !awake && showing != null && lit != null &&
                showing.segment.id == lit!!.id &&
                showing.segment.start == lit!!.start,
        )
        val surface = surfaceFor(showing, tablet)
        val light = showing?.segment?.light
        Log.i("Ze", "show=$surface light=$light locked=${tablet.locked} screenOn=${tablet.screenOn}")
        if (showing == null || outlook.schedule == null) return

        // Refresh again just after the next change.
        outlook.changes(1).firstOrNull()?.let { next ->
            val wait = Duration.between(outlook.now, next).toMillis() + AFTER_THE_ALARM_MILLIS
            main.postDelayed(nextChange, wait)
        }

        // NONE returns here before lit, attention, sound or any surface is touched.
        if (surface == Surface.NONE) return
        // Remember the segment lit while the screen is on.
        if (awake) lit = showing.segment
        attention.follow(showing.segment, outlook.now)

        // Other sound is paused while the reminder covers, and given back otherwise.
        if (surface == Surface.COVER) {
            otherSound.pause()
        } else {
            otherSound.giveBack()
        }

        val screen = LightScreen(
            this,
            showing.segment,
            outlook.schedule.zone,
            callingSince,
            outlook.mark,
        )
        when (surface) {
            Surface.COVER -> overlay.cover(screen)

            Surface.STRIP -> overlay.strip(screen)

            Surface.WAKE -> {
                wokeLocked = tablet.locked
                // Read before show, which may change WakeActivity.showing; the full-screen
                // notification is sent only when the wake screen was not already up and overlays
                // are not allowed.
                val wasShowing = WakeActivity.showing
                WakeActivity.show(this, screen)
                if (!wasShowing && !Settings.canDrawOverlays(this)) askSystemToWake()
                // The wake screen takes over from the overlay, so both the strip and the cover are
                // removed.
                overlay.clear()
            }

            Surface.NONE -> Unit
        }

        // End any dream, and close the wake screen unless it is the surface.
        CalmDream.end()
        if (surface != Surface.WAKE) WakeActivity.close()
    }

    override fun onDestroy() {
        // The pending wake-up is dropped first, so no refresh runs after teardown.
        main.removeCallbacks(nextChange)
        unregisterReceiver(tabletUse)
        network.stop()
        getSystemService(AppOpsManager::class.java).stopWatchingMode(permission)
        attention.stop()
        otherSound.giveBack()
        overlay.clear()
        WakeActivity.close()
        getSystemService(NotificationManager::class.java).cancel(WAKE_ID)
        synchronized(Reminders) {
            // A second service can claim before this one is torn out, and
            // clearing then would wipe out the service that replaced it.
            if (current == this) current = null
        }
        Log.i("Ze", "show=NONE")
        super.onDestroy()
    }

    /**
     * SDK 34 and later take the foreground service type; the IllegalStateException and
     * SecurityException this can throw are caught in onStartCommand.
     */
    private fun goForeground() {
        val notification = notification(STATUS_CHANNEL, NotificationManager.IMPORTANCE_LOW)
            .build()
        // Name the foreground service type on Android 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(STATUS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(STATUS_ID, notification)
        }
    }

    // Without the overlay permission the wake screen is asked for through a
    // full-screen intent instead.
    private fun askSystemToWake() {
        // Request code 0 each time, so every wake notification uses the same PendingIntent slot.
        val full = PendingIntent.getActivity(
            this, 0, WakeActivity.intent(this), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = notification(WAKE_CHANNEL, NotificationManager.IMPORTANCE_HIGH)
            .setCategory(Notification.CATEGORY_ALARM)
            .setFullScreenIntent(full, true)
            .build()
        val notifications = getSystemService(NotificationManager::class.java)
        // Replace any earlier wake notification.
        notifications.cancel(WAKE_ID)
        notifications.notify(WAKE_ID, notification)
    }

    /**
     * The channel is created on every call, and both channels share the same name and silent
     * sound.
     */
    private fun notification(channel: String, importance: Int): Notification.Builder {
        val notifications = getSystemService(NotificationManager::class.java)
        // The channels make no sound.
        notifications.createNotificationChannel(
            NotificationChannel(channel, getString(R.string.channel), importance)
                .apply { setSound(null, null) },
        )
        return Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_light)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.reminder_on))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
    }

    companion object {
        private const val STATUS_CHANNEL = "status"
        private const val WAKE_CHANNEL = "wake"
        private const val STATUS_ID = 1
        private const val WAKE_ID = 2

        // Added to the wait for the next change, so the refresh lands after it.
        private const val AFTER_THE_ALARM_MILLIS = 1_000L

        // The service that shows the reminder on the tablet, while it is alive.
        @Volatile
        private var current: ReminderService? = null

        /** The service that shows the reminder on the tablet, while it is alive. */
        val running: ReminderService? get() = current

        /** Bring the running service up to date. Returns whether there was one. */
        fun refreshRunning(): Boolean {
            val running = running ?: return false
            running.main.post { running.refresh() }
            return true
        }
    }
}
