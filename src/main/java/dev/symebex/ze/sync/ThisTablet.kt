/*
 * Implements TabletState with Android storage and system services. Every change to reminders or
 * link state goes through ifStillLinked. That function holds the Reminders lock and checks that
 * the stored link still equals the one this instance was built with. An instance whose link has
 * since been replaced therefore makes no changes, but it still reads and reports.
 */
package dev.symebex.ze.sync

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build

import dev.symebex.ze.BuildConfig
import dev.symebex.ze.Reminders
import dev.symebex.ze.alarm.Alarms
import dev.symebex.ze.clock.Reading
import dev.symebex.ze.clock.TabletClock
import dev.symebex.ze.link.Link
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.Schedule
import dev.symebex.ze.schedule.ScheduleStore
import dev.symebex.ze.setup.Permission

import java.time.Instant

/** The [TabletState] of this tablet. */
class ThisTablet(
    private val context: Context,
    private val link: Link,
) : TabletState {
    private val links = LinkStore(context)
    override val files = MediaFiles(context)

    /**
     * Loads the schedule from a new ScheduleStore on every read, so each access sees what is
     * stored at that moment.
     */
    override val schedule: Schedule? get() = ScheduleStore(context).load()

    /**
     * Reports usable space in device-protected storage, which is reachable before the user unlocks
     * the device.
     */
    override val freeBytes: Long
        get() =
            context
                .createDeviceProtectedStorageContext()
                .filesDir
                .usableSpace

    /**
     * Reads pass straight through. A write is dropped if the link has changed.
     */
    override var unlinkedAt: Reading?
        get() = links.unlinkedAt
        set(value) {
            ifStillLinked { links.unlinkedAt = value }
        }

    override fun reading(): Reading = TabletClock(context).reading()

    override fun report(): Report {
        val outlook = Reminders.outlook(context)
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing. The result may be null.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing battery intent reports as not charging with no percent.
        return Report(
            changeSeq = outlook.schedule?.changeSeq,
            mediaIds = files.present(),
            tabletNow = Instant.ofEpochMilli(System.currentTimeMillis()),
            batteryPercent = battery?.let(::percent),
            charging = (battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0,
            appVersion = BuildConfig.VERSION_NAME,
            androidVersion = Build.VERSION.RELEASE,
            model = "${Build.MANUFACTURER} ${Build.MODEL}",
            exactAlarms = Permission.EXACT_ALARMS.isOn(context),
            overlay = Permission.OVERLAY.isOn(context),
            notifications = Permission.NOTIFICATIONS.isOn(context),
            batteryUnrestricted = Permission.BATTERY.isOn(context),
            nextAlarmAt = Alarms(context).next(outlook),
        )
    }

    private fun percent(battery: Intent): Int? {
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // For example, level 45 and scale 50 give 90. A missing extra (-1) or a zero scale gives
        // null instead of dividing by zero.
        return if (level < 0 || scale <= 0) null else (level * 100 / scale).coerceIn(0, 100)
    }

    /**
     * Returns true only when the tablet is still linked and replace returns true. When unlinked,
     * the result is null, which compares as false.
     */
    override fun apply(
        text: String,
        arrived: Reading,
    ): Boolean = ifStillLinked { Reminders.replace(context, text, arrived) } == true

    override fun arrived(id: Long) {
        val held = Reminders.outlook(context).showing?.segment ?: return
        // Any other id leaves the screen as it is.
        if (id != held.photoId && id != held.videoId) return
        // Media of the segment on screen has arrived, so show it.
        Reminders.refresh(context)
    }

    /**
     * Forgets reminders only while the tablet is still linked.
     */
    override fun erase() {
        ifStillLinked { Reminders.forget(context) }
    }

    /**
     * Runs [change] only if this tablet is still linked with [link], under the lock on
     * [Reminders]; returns null otherwise.
     */
    private fun <T : Any?> ifStillLinked(change: () -> T): T? =
        synchronized(Reminders) {
            // Returns null without running change when the stored link differs.
            if (links.link() != link) return@synchronized null
            // Runs inside the lock. A change that itself returns null looks the same as not being
            // linked.
            change()
        }
}
