/*
 * The start: Zé on Robolectric, its host here, driven by typed commands (README). It does the
 * host's part and no more: it starts the stand-in Zé server and the AndroidKeyStore stand-in,
 * launches MainActivity as the launcher would, keeps Robolectric's clock in step with real time,
 * fires due alarms, runs due jobs, creates and starts started services, and brings started
 * activities to the front. Every command acts through Android's APIs or Robolectric's shadows.
 */
package dev.symebex.ze.start

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.app.INotificationManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IRemoteCallback
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.service.dreams.DreamService
import android.service.dreams.IDreamManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.TextureView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import dev.symebex.ze.MainActivity
import dev.symebex.ze.stubs.KeyStoreStandIn
import dev.symebex.ze.stubs.ZeServerStandIn
import java.io.File
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Run by JUnit on Robolectric's main thread, so the app's main looper is this thread's. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land", shadows = [SampleWrites::class])
class Start {
    /**
     * The ze.family system property picks the server's folder, defaulting to stubs/family under
     * the working directory; run() returns only on quit or at the end of input.
     */
    @Test
    fun run() = Host(File(System.getProperty("ze.family", "stubs/family"))).run()
}

/** Robolectric's AudioTrack takes bytes but no 16-bit samples; the host's sound takes them too. */
@Implements(AudioTrack::class)
class SampleWrites : ShadowAudioTrack() {
    /**
     * Robolectric injects here the AudioTrack that this shadow belongs to.
     */
    @RealObject
    private lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(samples: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        if (track !in tracks) tracks += track
        return size
    }

    /**
     * Shared by every track and never cleared, so a track that stopped stays listed; show()
     * filters by play state.
     */
    companion object {
        /** Every track that was given sound. */
        val tracks = mutableListOf<AudioTrack>()
    }
}

/**
 * Owns the whole run on the test's main thread. Commands come from a stdin thread through a queue.
 * Before and after each command, and at least every TICK_MILLIS, the host advances the main looper
 * to real time and plays the system's part for alarms, jobs, services and activities.
 */
private class Host(family: File) {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow; idling it runs the queued messages up to the shadowed clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private val server = ZeServerStandIn(family)
    private val alarms = app.getSystemService(AlarmManager::class.java)
    private val jobs = app.getSystemService(JobScheduler::class.java)
    private val power = app.getSystemService(PowerManager::class.java)
    private val keyguard = app.getSystemService(KeyguardManager::class.java)
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /** The activities and outside pages, front last. */
    private val screens = ArrayDeque<Screen>()
    /**
     * Started services by class name, one controller each, so a repeated start reaches the same
     * instance.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    /**
     * Jobs whose onStartJob returned true, by job id, kept until they finish or the network goes.
     */
    private val running = mutableMapOf<Int, RunningJob>()
    /**
     * When each pending job was first seen or last run, in elapsedRealtime milliseconds; a
     * periodic job is due one interval after this.
     */
    private val jobSeen = mutableMapOf<Int, Long>()
    /**
     * Earliest run time of a job that finished and asked to be rescheduled: the finish time plus
     * the job's initial backoff.
     */
    private val jobNotBefore = mutableMapOf<Int, Long>()
    /**
     * The dream service while it is attached; cleared when it finishes itself.
     */
    private var dream: ServiceController<out Service>? = null
    /**
     * The full-screen intent grant, read only by the notification service proxy.
     */
    private var fullScreen = false
    /**
     * The last active network and its info, kept so that network on can restore what network off
     * cleared.
     */
    private var wifi: Pair<Network, NetworkInfo?>? = null
    /**
     * The permission request on screen and not yet answered; grant or revoke of notifications
     * answers it and clears it.
     */
    private var prompt: ShadowActivity.PermissionsRequest? = null
    /**
     * The last request announced, compared by identity so the same request is not announced again
     * on every tick.
     */
    private var lastPrompt: ShadowActivity.PermissionsRequest? = null
    /**
     * Nanosecond mark up to which real time has been handed to the looper.
     */
    private var lastTick = System.nanoTime()

    /**
     * One entry of the back stack: either an activity of this app with its controller, or an
     * outside page with only the intent that opened it. shown says whether the entry is resumed
     * and visible.
     */
    private class Screen(val controller: ActivityController<out Activity>?, val outside: Intent?) {
        var shown = true
        val activity get() = controller?.get()
    }

    private class RunningJob(val service: ServiceController<out Service>, val params: JobParameters, val job: JobInfo)

    fun run() {
        val out = System.out
        /**
         * Only log lines tagged Ze reach the console; all other Robolectric log output is dropped.
         */
        ShadowLog.stream = object : PrintStream(out, true) {
            override fun println(line: String?) {
                if (line != null && line.contains("/Ze: ")) super.println(line)
            }
        }
        // Frames run on the clock that tick() moves; unpaused, each frame asked for would move it on.
        ShadowChoreographer.setPaused(true)
        /**
         * Installed before the server starts and before anything in the app can reach the key
         * store.
         */
        KeyStoreStandIn.install()
        server.start()
        /**
         * Set before the launch, so the first screen sees a freshly installed tablet.
         */
        freshTablet()
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        println("Zé runs. Type a command (show, type, tap, done, back, grant, revoke, wait, lock, unlock, screen, network, send, boot, dream, alarm clock, unlink, quit).")

        val commands = LinkedBlockingQueue<String>()
        /**
         * Input is read on a daemon thread, so the main thread can keep ticking while nobody
         * types; end of input queues quit, so the loop then ends.
         */
        thread(isDaemon = true, name = "stdin") {
            generateSequence(::readLine).forEach(commands::put)
            commands.put("quit")
        }
        while (true) {
            // Waits at most one tick for a command, so time is caught up whether or not a command
            // came.
            val line = commands.poll(TICK_MILLIS, TimeUnit.MILLISECONDS)
            tick()
            if (line.isNullOrBlank()) continue
            if (line.trim() == "quit") break
            try {
                answer(line.trim().split(Regex("\\s+")))
            } catch (thrown: Exception) {
                // Failures wrapped by reflection, as from the proxies, are unwrapped to the real
                // cause. At most five stack frames are printed, only from the app's packages
                // outside this one.
                val failure = (thrown as? InvocationTargetException)?.cause ?: thrown
                println("failed: $failure")
                failure.stackTrace.filter { it.className.startsWith("dev.symebex.ze") && !it.className.startsWith("dev.symebex.ze.start") }.take(5).forEach { println("  at $it") }
            }
            tick()
        }
        server.stop()
        println("bye")
    }

    /** A tablet just installed: no grant given yet, screen on, unlocked, online. */
    private fun freshTablet() {
        // The notification service proxy must be in place before anything asks about the
        // full-screen grant.
        fullScreenService()
        GRANTS.forEach { grant(it, false) }
        shadowOf(power).setIsInteractive(true)
        shadowOf(keyguard).setKeyguardLocked(false)
        // Starting an intent that no activity answers now throws, as on a real tablet, so the
        // Android pages below have to be registered.
        shadowOf(app).checkActivities(true)
        // Android's own pages that Zé opens: the settings pages, for Zé's package, and the prompt.
        val forZe = listOf(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        )
        // Registers one activity per Android page, named Page0 to Page5 by position. The four
        // per-app settings actions also need a package data scheme, matching the package: URI the
        // app sends.
        val pages = shadowOf(app.packageManager)
        (forZe + Settings.ACTION_APP_NOTIFICATION_SETTINGS + PackageManager.ACTION_REQUEST_PERMISSIONS).forEachIndexed { n, action ->
            val owner = if (action == PackageManager.ACTION_REQUEST_PERMISSIONS) app.packageManager.permissionControllerPackageName else "com.android.settings"
            // The permission prompt belongs to the permission controller package and the settings
            // pages to com.android.settings, so a page's owner shows where the app sent the user.
            val page = ComponentName(owner, "$owner.Page$n")
            pages.addActivityIfNotPresent(page)
            pages.addIntentFilterForActivity(page, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (action in forZe) addDataScheme("package")
            })
        }
    }

    /**
     * Takes the first word as the command and the rest as arguments. A missing argument throws,
     * and run() prints that as a failure.
     */
    private fun answer(words: List<String>) {
        // For example, type link_code 12 34 gives rest = [link_code, 12, 34] and sets the field to
        // "12 34", joined with single spaces.
        val rest = words.drop(1)
        // wait 1.5 becomes 1500 ms of real time, and grant all or revoke all goes through every
        // name in GRANTS in order.
        when (words[0]) {
            "show" -> show()
            "type" -> field(rest[0]).setText(rest.drop(1).joinToString(" ")).also { println("typed") }
            "tap" -> println(if (view(rest[0]).performClick()) "tapped" else "nothing happened")
            "done" -> field(rest[0]).onEditorAction(EditorInfo.IME_ACTION_DONE).also { println("done pressed") }
            "back" -> back()
            "grant", "revoke" -> (if (rest[0] == "all") GRANTS else rest)
                .forEach { grant(it, words[0] == "grant"); println("${if (words[0] == "grant") "granted" else "revoked"} $it") }
            "wait" -> pass(Duration.ofMillis((rest[0].toDouble() * 1000).toLong()))
            "lock", "unlock" -> lock(words[0] == "lock")
            "screen" -> screen(rest[0] == "on")
            "network" -> network(rest[0] == "on")
            "send" -> send(rest)
            "boot" -> boot()
            "dream" -> startDream()
            "alarm" -> alarms.nextAlarmClock?.showIntent?.send()?.also { println("opened the alarm clock's screen") }
                ?: println("no alarm clock is booked")
            "unlink" -> server.unlink().also { println("the server forgot the tablet's key") }
            else -> println("unknown command: ${words[0]}")
        }
    }

    // ---- time ----

    /** Real time passes; the host does its part at every step. */
    private fun pass(time: Duration) {
        // Sleeps in tick-sized steps so alarms, jobs and screens keep moving while waiting; the
        // last sleep can run past the end by up to one tick.
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            Thread.sleep(TICK_MILLIS)
            tick()
        }
        println("waited ${time.toMillis() / 1000.0} s")
    }

    private fun tick() {
        // Whole milliseconds, as the looper's clock keeps them; the rest waits for the next tick.
        val millis = (System.nanoTime() - lastTick) / 1_000_000
        looper.idleFor(Duration.ofMillis(millis))
        lastTick += millis * 1_000_000
        // Three rounds let one step's effects be handled in the same tick, as an alarm that
        // schedules a job that starts a service that opens an activity; anything needing a fourth
        // round waits for the next tick.
        repeat(3) {
            fireAlarms()
            runJobs()
            startServices()
            startActivities()
            looper.idle()
        }
    }

    private fun fireAlarms() {
        val shadow = shadowOf(alarms)
        // As AlarmManager does, an alarm whose PendingIntent was cancelled goes with it.
        shadow.scheduledAlarms.filter { shadowOf(it.operation).isCanceled }.forEach { alarms.cancel(it.operation) }
        // Cancelled alarms are dropped just above, so this loop fires only live ones.
        for (alarm in shadow.scheduledAlarms) {
            // Wall-clock alarms are compared with System.currentTimeMillis, elapsed alarms with
            // time since boot.
            val clock = if (alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP) {
                System.currentTimeMillis()
            } else {
                SystemClock.elapsedRealtime()
            }
            if (alarm.triggerAtMs <= clock) shadow.fireAlarm(alarm)
        }
    }

    private fun runJobs() {
        // Iterates over a copy, because finished entries are removed from running inside the loop.
        for ((id, job) in running.toMap()) {
            val shadow = shadowOf(job.service.get() as JobService)
            if (!shadow.isJobFinished) continue
            running -= id
            job.service.destroy()
            // A finished job that asked to be rescheduled is scheduled again and held back for its
            // initial backoff.
            if (shadow.isRescheduleNeeded) {
                jobs.schedule(job.job)
                jobNotBefore[id] = SystemClock.elapsedRealtime() + job.job.initialBackoffMillis
            }
        }
        // Only an active network counts as online, and network off clears it.
        val online = connectivity.activeNetwork != null
        for (job in jobs.allPendingJobs) {
            val seen = jobSeen.getOrPut(job.id) { SystemClock.elapsedRealtime() }
            // A one-off job runs as soon as it is seen, or after its backoff. A periodic job runs
            // an interval after it was first seen or last run, so a job every 15 minutes first
            // runs 15 minutes after it was scheduled.
            val due = if (job.isPeriodic) seen + job.intervalMillis else jobNotBefore[job.id] ?: seen
            val needsNetwork = job.requiredNetwork != null
            if (job.id in running || SystemClock.elapsedRealtime() < due || (needsNetwork && !online)) continue
            // A one-off job is cancelled and forgotten before it runs, so a schedule call made
            // while it runs registers it anew.
            if (job.isPeriodic) jobSeen[job.id] = SystemClock.elapsedRealtime() else forgetJob(job.id)
            // A fresh service instance is created by class name for each run.
            val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(Service::class.java)).create()
            val params = jobParameters(job)
            // If onStartJob returns false, the work is already done and the service goes at once;
            // if it returns true, the service stays until it finishes or its network goes.
            if ((service.get() as JobService).onStartJob(params)) running[job.id] = RunningJob(service, params, job)
            else service.destroy()
        }
    }

    private fun forgetJob(id: Int) {
        jobs.cancel(id)
        jobSeen -= id
        jobNotBefore -= id
    }

    /** Stops the running jobs that need a network, as JobScheduler does when it goes. */
    private fun stopJobs() {
        // Only jobs that require a network are stopped. If onStopJob asks for a retry, a one-off
        // job is scheduled again; a periodic job is still scheduled, because it was never
        // cancelled.
        for ((id, job) in running.filterValues { it.job.requiredNetwork != null }) {
            running -= id
            val again = (job.service.get() as JobService).onStopJob(job.params)
            job.service.destroy()
            if (again && !job.job.isPeriodic) jobs.schedule(job.job)
        }
    }

    private fun jobParameters(job: JobInfo): JobParameters =
        JobParameters::class.java.constructors.first { it.parameterCount == 13 }.newInstance(
            Binder(), null, job.id, job.extras, job.transientExtras, null, 0, false, job.isExpedited, false,
            null, null, connectivity.activeNetwork,
        ) as JobParameters

    private fun startServices() {
        // Services that stopped themselves are destroyed and dropped first, then those stopped
        // from outside, by class name.
        services.entries.removeIf { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.remove(stopped.component?.className)?.destroy()
        }
        // startId counts up only within this call and starts again at 1 on each tick.
        var startId = 0
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // Started intents with no component are skipped.
            val name = intent.component?.className ?: continue
            val service = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }
            // Every start intent reaches onStartCommand of the one instance kept for its class.
            service.withIntent(intent).startCommand(0, ++startId)
        }
    }

    // ---- activities ----

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val below = screens.lastOrNull()
        // The old front entry pauses first, the new activity is created and resumed, and only then
        // does the old one stop.
        below?.activity?.takeIf { below.shown }?.let { below.controller!!.pause() }
        val controller = Robolectric.buildActivity(cls, intent).setup()
        below?.controller?.takeIf { below.shown }?.stop()
        below?.shown = false
        // The entry is pushed even if the new activity finished during setup; startActivities
        // removes it on its next pass.
        screens.addLast(Screen(controller, null))
        // An activity that asks for it turns the screen on.
        if (shadowOf(controller.get()).turnScreenOn && !power.isInteractive) screen(true)
    }

    private fun startActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // The app's own activities go on the stack. Any other intent except the permission
            // prompt, which grant or revoke answers, becomes an outside page that hides the front.
            if (intent.component?.packageName == app.packageName) {
                launch(intent)
            } else if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
                screens.lastOrNull()?.takeIf { it.shown }?.controller?.pause()?.stop()
                screens.lastOrNull()?.shown = false
                screens.addLast(Screen(null, intent))
                println("Android opened: ${intent.action} ${intent.data ?: ""}")
            }
        }
        // Reads the front activity's latest permission request and announces it once.
        val request = screens.lastOrNull()?.activity?.let { shadowOf(it).lastRequestedPermission }
        if (request != null && request !== lastPrompt) {
            lastPrompt = request
            prompt = request
            println("Android asks: allow ${request.requestedPermissions.joinToString()}? (grant or revoke notifications)")
        }
        // Finished activities leave, and the one beneath comes back.
        screens.removeIf { screen ->
            val activity = screen.activity ?: return@removeIf false
            (activity.isFinishing || activity.isDestroyed).also {
                // An activity that finished but is not yet destroyed is taken through pause, stop
                // and destroy; one already destroyed is simply dropped.
                if (it && !activity.isDestroyed) screen.controller!!.pause().stop().destroy()
            }
        }
        // The front activity is seen while the screen is on, over the lock screen only if it may.
        val front = screens.lastOrNull() ?: return
        val activity = front.activity ?: return
        // While the tablet is locked, only an activity with showWhenLocked is seen.
        val seen = power.isInteractive && (!keyguard.isKeyguardLocked || shadowOf(activity).showWhenLocked)
        // A stopped front comes back through restart and resume; a front that may no longer be
        // seen is paused and stopped.
        if (seen && !front.shown) front.controller!!.restart().resume()
        if (!seen && front.shown) front.controller!!.pause().stop()
        front.shown = seen
    }

    private fun back() {
        // With no screens left, back has nowhere to go and only says so.
        val front = screens.lastOrNull() ?: return println("the home screen has no back")
        if (front.outside != null) {
            // Backing out of an outside page removes it, and the activity beneath resumes on the
            // next startActivities pass if it may be seen.
            screens.removeLast()
            println("left ${front.outside.action}")
        } else {
            front.activity!!.onBackPressed()
            println("back pressed")
        }
    }

    private fun view(id: String): View {
        // Looks up an id name such as link_go in the app's resources; 0 means there is no such id,
        // and that counts as not found.
        val res = app.resources.getIdentifier(id, "id", app.packageName)
        return screens.lastOrNull()?.activity?.findViewById<View>(res)?.takeIf { res != 0 }
            ?: error("no view $id on the screen")
    }

    /**
     * Throws a ClassCastException when the view is not an EditText, and run() prints that.
     */
    private fun field(id: String) = view(id) as EditText

    // ---- the tablet's state ----

    private fun grant(name: String, on: Boolean) {
        when (name) {
            "overlay" -> {
                // Both the shadowed overlay check and the app op are set, so the app gets the same
                // answer whichever one it asks.
                ShadowSettings.setCanDrawOverlays(on)
                app.getSystemService(AppOpsManager::class.java).setMode(
                    AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.packageName,
                    if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
                )
            }
            "notifications" -> {
                shadowOf(notifications).setNotificationsEnabled(on)
                // Sets the notification switch and the runtime permission together, then answers
                // any open prompt to match.
                if (on) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
                answerPrompt(on)
            }
            "exact" -> {
                ShadowAlarmManager.setCanScheduleExactAlarms(on)
                // Granting exact alarms sends the broadcast Android sends for that grant, aimed at
                // this package; revoking sends none.
                if (on) app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED).setPackage(app.packageName))
            }
            "full-screen" -> fullScreen = on
            "battery" -> shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, on)
            else -> println("unknown permission: $name")
        }
    }

    /**
     * Robolectric's notification service answers every full-screen question no, and no shadow
     * holds the grant: the host's service answers it from [fullScreen] and hands on the rest.
     */
    private fun fullScreenService() {
        // Keeps the current service, so every call other than the full-screen question goes on to
        // it unchanged.
        val real = NotificationManager.getService()
        val service = Proxy.newProxyInstance(real.javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, method, args ->
            if (method.name == "canUseFullScreenIntent") fullScreen
            else try { method.invoke(real, *args.orEmpty()) } catch (failure: InvocationTargetException) { throw failure.cause!! }
        }
        // Replaces NotificationManager's cached static service, so every later call in the process
        // goes through the proxy.
        ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", service)
    }

    /** The notification prompt, if it is up, answered as the user chose. */
    private fun answerPrompt(granted: Boolean) {
        // Does nothing when no prompt is open, so a grant or revoke typed on its own only changes
        // the setting.
        val request = prompt ?: return
        prompt = null
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers one result for every permission requested to the front activity, using the
        // request's own code.
        screens.lastOrNull()?.activity?.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
        )
    }

    private fun lock(locked: Boolean) {
        shadowOf(keyguard).setKeyguardLocked(locked)
        // Unlocking also sends USER_PRESENT, as after the lock screen is dismissed; locking sends
        // nothing.
        if (!locked) app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        println(if (locked) "locked" else "unlocked")
    }

    private fun screen(on: Boolean) {
        // Interactivity is set before the broadcast, so receivers that check PowerManager see the
        // new state; the next startActivities then pauses or resumes the front.
        shadowOf(power).setIsInteractive(on)
        app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
        println("screen ${if (on) "on" else "off"}")
    }

    private fun network(on: Boolean) {
        val shadow = shadowOf(connectivity)
        // Remembers the active network while there is one, because off clears it; network on with
        // no network ever seen throws.
        val network = connectivity.activeNetwork?.also { wifi = it to connectivity.getNetworkInfo(it) } ?: wifi?.first ?: error("no network")
        shadow.setDefaultNetworkActive(on)
        shadow.setActiveNetworkInfo(if (on) wifi?.second else null)
        // Every registered callback hears the change: on brings availability with internet and
        // validated capabilities, off brings the loss.
        for (callback in shadow.networkCallbacks) {
            if (on) {
                callback.onAvailable(network)
                callback.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance().apply {
                    shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                })
            } else {
                callback.onLost(network)
            }
        }
        // Running jobs that need a network are stopped, and pending ones wait in runJobs until it
        // is back.
        if (!on) stopJobs()
        println("network ${if (on) "on" else "off"}: active network ${connectivity.activeNetwork}")
    }

    private fun send(words: List<String>) {
        // The first word names the receiver and the second the action. Each later word is one
        // key=value extra, split at the first = only, so a=b=c gives key a the string value b=c.
        val intent = Intent(words[1]).setClassName(app, "dev.symebex.ze.${receiver(words[0])}")
        words.drop(2).forEach { val (key, value) = it.split("=", limit = 2); intent.putExtra(key, value) }
        // Sent ordered with a final receiver that prints the result code and data the receiver
        // left; they start as RESULT_OK with no data.
        app.sendOrderedBroadcast(intent, null, object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, result: Intent) =
                println("result code $resultCode, data $resultData")
        }, null, Activity.RESULT_OK, null, null)
    }

    private fun receiver(name: String) = when (name) {
        "WakeReceiver" -> "alarm.WakeReceiver"
        "ScheduleReceiver" -> "debug.ScheduleReceiver"
        else -> error("no receiver $name")
    }

    private fun boot() {
        // A reboot forgets every alarm; then the boot count goes up and the boot broadcasts come.
        shadowOf(alarms).scheduledAlarms.forEach { alarms.cancel(it.operation) }
        // Counts from 0 when the setting is unset, so the first boot here is boot 1.
        val count = Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, 0) + 1
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, count)
        // The locked boot broadcast comes before the boot completed one, and both are aimed at
        // this package only.
        app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).setPackage(app.packageName))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        println("booted (boot $count)")
    }

    /**
     * As the system's screensaver: the host's dream manager attaches the dream, opens the dream's
     * activity when asked, and detaches the dream when it finishes itself.
     */
    private fun startDream() {
        // Creates the dream service by name and replaces its dream manager before attach, so the
        // dream's calls reach the host.
        val controller = Robolectric.buildService(Class.forName("dev.symebex.ze.screen.CalmDream").asSubclass(Service::class.java)).create()
        val manager = Proxy.newProxyInstance(IDreamManager::class.java.classLoader, arrayOf(IDreamManager::class.java)) { _, method, args ->
            when (method.name) {
                "startDreamActivity" -> launch(args[0] as Intent)
                "finishSelf" -> dream?.let { ended ->
                    dream = null
                    // Runs only for the first finishSelf, because dream is cleared before the
                    // dream is detached and destroyed.
                    DreamService::class.java.getDeclaredMethod("detach").apply { isAccessible = true }.invoke(ended.get())
                    ended.destroy()
                    println("the dream ended")
                }
            }
            // Every call returns false where a boolean is needed and null otherwise, so a call
            // that returns a primitive never gets null.
            if (method.returnType == java.lang.Boolean.TYPE) false else null
        }
        // Set by field name on the created service, before attach can use it.
        ReflectionHelpers.setField(controller.get(), "mDreamManager", manager)
        dream = controller
        // attach is not public, so it is called by reflection with a fresh binder and a callback
        // that prints once the dream is ready.
        DreamService::class.java.getDeclaredMethod("attach", IBinder::class.java, java.lang.Boolean.TYPE, java.lang.Boolean.TYPE, IRemoteCallback::class.java)
            .apply { isAccessible = true }
            .invoke(controller.get(), Binder(), false, false, object : IRemoteCallback.Stub() {
                override fun sendResult(data: Bundle?) = println("dreaming")
            })
    }

    // ---- show ----

    private fun show() {
        // Prints the front screen first, then whatever else is visible or pending: dialogs, the
        // prompt, overlay windows, notifications, sound, vibration, alarms, jobs and the outside
        // pages that were asked for.
        val front = screens.lastOrNull()
        when {
            front == null -> println("home screen")
            front.outside != null -> println("Android's page: ${front.outside.action} ${front.outside.data ?: ""}")
            else -> {
                val activity = front.activity!!
                println("${activity.javaClass.simpleName}${if (front.shown) "" else " (not seen)"}, action ${activity.intent.action}")
                describe(activity.window.decorView, "  ")
                window(activity.window.attributes)
            }
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach(::dialog)
        prompt?.let { println("Android asks: allow notifications?") }
        // Only application overlay windows are printed; other windows the app adds are skipped.
        for (view in Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views) {
            val params = view.layoutParams as WindowManager.LayoutParams
            if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue
            println("over other apps: ${params.title}, ${view.width}x${view.height}")
            describe(view, "  ")
            window(params)
        }
        for (sbn in notifications.activeNotifications) {
            val n = sbn.notification
            println("notification ${sbn.id} on ${n.channelId}: ${n.extras.getCharSequence("android.title")} — ${n.extras.getCharSequence("android.text")}${if (n.fullScreenIntent != null) ", full-screen" else ""}")
        }
        // Only tracks still playing are printed; stopped ones stay in the list.
        SampleWrites.tracks.filter { it.playState == AudioTrack.PLAYSTATE_PLAYING }.forEach { println("sound playing: ${it.sampleRate} Hz, ${it.audioAttributes.usage} usage") }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        if (vibrator.isVibrating) println("vibrating: ${vibrator.pattern?.joinToString()}")
        val zone = ZoneId.systemDefault()
        for (alarm in shadowOf(alarms).scheduledAlarms.sortedBy { it.triggerAtMs }) {
            val rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
            // Wall-clock alarms print as local date and time, elapsed ones as whole seconds from
            // now.
            val at = if (rtc) Instant.ofEpochMilli(alarm.triggerAtMs).atZone(zone).toLocalDateTime().toString()
            else "in ${(alarm.triggerAtMs - SystemClock.elapsedRealtime()) / 1000} s"
            val kind = when {
                // An alarm-clock booking is named as such whatever its window; otherwise a zero
                // window means exact.
                alarm.alarmClockInfo != null -> "alarm clock"
                alarm.windowLengthMs == 0L -> "exact"
                else -> "inexact"
            }
            val sends = shadowOf(alarm.operation).savedIntent
            println("alarm at $at, $kind, sends ${sends.action} to ${sends.component?.shortClassName}")
        }
        for (job in jobs.allPendingJobs) {
            println("job ${job.id}${if (job.isPeriodic) " every ${job.intervalMillis / 60000} min" else ""}${if (job.id in running) ", running" else ""}")
        }
        screens.filter { it.outside != null }.forEach { println("asked Android to open: ${it.outside!!.action}") }
    }

    /**
     * Walks every shown view depth first. A hidden view returns at once, and its subtree is
     * skipped with it.
     */
    private fun describe(view: View, indent: String) {
        if (!view.isShown) return
        // Only positive ids are looked up, and an id with no resource entry prints without a name.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text ?: view.contentDescription
        // A plain colour background is kept only for views with no text or description.
        val colour = (view.background as? ColorDrawable)?.color?.takeIf { text == null }?.let { "#%08X".format(it) }
        val picture = when (view) {
            is ImageView -> view.drawable?.let { "picture ${it.intrinsicWidth}x${it.intrinsicHeight}" }
            is TextureView -> "video"
            else -> null
        }
        // A view is printed if it has an id other than content, text, a picture, or a colour
        // background; the colour alone does not print the decor view.
        if (id != null && id != "content" || text != null || picture != null || colour != null && view.javaClass.simpleName != "DecorView") {
            println(
                indent + listOfNotNull(id, view.javaClass.simpleName, text?.let { "\"$it\"" }, picture, colour?.let { "background $it" },
                    if (view.isEnabled) null else "disabled", if (view.isFocused) "focused" else null).joinToString(" "),
            )
        }
        // Children take the same indent as their parent, so the listing is flat in depth order.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), indent)
    }

    private fun window(params: WindowManager.LayoutParams) {
        // A negative screenBrightness means the window leaves brightness to the system.
        val brightness = if (params.screenBrightness < 0) "the system's" else "${params.screenBrightness}"
        val keepOn = params.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        println("  brightness $brightness${if (keepOn) ", keeps the screen on" else ""}")
    }

    private fun dialog(dialog: Dialog) {
        // Reads the standard message view, so a dialog with custom content prints null.
        val message = (dialog.findViewById<TextView>(android.R.id.message))?.text
        println("dialog: $message")
    }
}

/** What `grant` and `revoke` name. */
private val GRANTS = listOf("overlay", "notifications", "exact", "full-screen", "battery")

/** How often the host catches up with real time. */
private const val TICK_MILLIS = 25L
