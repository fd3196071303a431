/*
 * Shows the reminder as a full-screen activity over the lock screen, and lets other code open,
 * update or close it through the companion object. The companion keeps the state that these calls
 * share: the live instance in `current`, whether it is in front (`visible`), and when a start was
 * last asked for (`askedAt`). `show` first updates any instance already on screen, then starts the
 * activity only when `showing` is false. The `askedAt` window keeps repeated calls from starting
 * it twice before `onStart` has run. `onStop` schedules `leaving`, and `onStart` cancels it, so
 * only a stop that lasts counts as the screen being left.
 */
package dev.symebex.ze.screen

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import dev.symebex.ze.Reminders

/**
 * Zé on the screen — the third form of the reminder.
 *
 * A full-screen activity that shows over the lock screen, turns the screen on and
 * keeps it on while the reminder is showing.
 */
class WakeActivity : Activity() {

    /**
     * Main-looper handler, so `leaving` runs on the UI thread and the same instance can be
     * cancelled from `onStart` and `onDestroy`.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var light: LightView

    /**
     * Runs only if no `onStart` came within `SETTLE_MILLIS` of a stop. It clears `askedAt`, so
     * `showing` then rests on `visible` alone, which is already false. It calls the running
     * service's `refresh(true)` only while the screen is still interactive.
     */
    private val leaving = Runnable {
        askedAt = NEVER
        if (getSystemService(PowerManager::class.java).isInteractive) {
            ReminderService.running?.refresh(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // He fills the screen: it does not stop at a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }

        // `light` is set before `current` is published below, so a companion `show` that reaches
        // this instance never touches an uninitialised `lateinit`.
        light = LightView(this)
        setContentView(light)
        light.hideSystemBars()

        current = this
        val outlook = Reminders.outlook(this)
        val segment = outlook.showing?.segment
        // Both values are needed: the segment comes from what is showing, and the time zone from
        // the schedule.
        if (segment != null && outlook.schedule != null) {
            light.show(
                LightScreen(
                    context = this,
                    segment = segment,
                    zone = outlook.schedule.zone,
                    callingSince = ReminderService.running?.callingSince,
                    mark = outlook.mark,
                ),
            )
        } else {
            // Something was wrong: nobody is asking for anyone.
            finishAndRemoveTask()
        }
    }

    override fun onStart() {
        super.onStart()
        visible = true
        // Cancelling here means a stop followed by a start within 700 ms is never treated as
        // leaving.
        handler.removeCallbacks(leaving)
        // No service running: ask for a fresh look.
        if (ReminderService.running == null) Reminders.refresh(this)
    }

    override fun onStop() {
        super.onStop()
        visible = false
        // No `leaving` is posted while finishing, which `onDestroy` handles, or during a
        // configuration change, which recreates the activity.
        if (isFinishing || isChangingConfigurations) return
        // Only count it as leaving once it has stayed stopped for a moment.
        handler.postDelayed(leaving, SETTLE_MILLIS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(leaving)
        // Cleared only while it still points to this instance, so a newer instance that has
        // already registered itself stays reachable.
        if (current === this) current = null
        super.onDestroy()
    }

    /**
     * Not calling `super` swallows Back entirely, so the activity is not finished by it.
     */
    @Deprecated("Zé never needs Back, and a stray one must not close the reminder")
    override fun onBackPressed() {
    }

    companion object {
        /** Sentinel: "not asked". */
        private const val NEVER = -1L
        private const val SETTLE_MILLIS = 700L
        /**
         * Grace window for a requested start. Example: asked at elapsed 10,000 ms, `showing` is
         * true at 12,500 but false at 13,000, because 3,000 is not less than 3,000.
         */
        private const val OPENING_MILLIS = 3_000L

        /**
         * Static reference to the live activity; `onDestroy` and `close` clear it.
         */
        private var current: WakeActivity? = null

        /** Is it in front right now? */
        private var visible = false
        /**
         * Holds an `elapsedRealtime` timestamp, so wall-clock changes do not move the window.
         */
        private var askedAt = NEVER

        /** Whether he is in front, or was asked for within the last [OPENING_MILLIS]. */
        val showing: Boolean
            get() = visible || (askedAt != NEVER &&
                SystemClock.elapsedRealtime() - askedAt < OPENING_MILLIS)

        /**
         * Put him on the screen, or update the one already on it. If he is neither
         * showing nor on his way, it starts the activity.
         */
        fun show(context: Context, screen: LightScreen) {
            // If no instance exists yet, this screen is dropped; `onCreate` builds its own from
            // `Reminders.outlook`.
            current?.light?.show(screen)
            if (showing) return
            askedAt = SystemClock.elapsedRealtime()
            context.startActivity(intent(context))
        }

        /** Bring him down. */
        fun close() {
            // Resets every flag even when no instance exists, so the next `show` starts the
            // activity again.
            current?.finishAndRemoveTask()
            current = null
            visible = false
            askedAt = NEVER
        }

        /** Close a screen that no running service stands behind any more. */
        fun closeLeftover() {
            // Posted to the main thread, so the check and the close run there, after the work
            // currently in progress.
            Handler(Looper.getMainLooper()).post {
                if (ReminderService.running == null) close()
            }
        }

        /**
         * `FLAG_ACTIVITY_NEW_TASK` is needed because `show` may be given a non-Activity context.
         */
        fun intent(context: Context): Intent =
            Intent(context, WakeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
    }
}
