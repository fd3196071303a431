/*
 * Lists the system grants the app checks for. Each constant carries string resource ids for its
 * title, reason and instructions, and implements its own `isOn` through the matching system
 * service. `DoneScreen` walks `entries` and names the ones whose `isOn` is false.
 */
package dev.symebex.ze.setup

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import dev.symebex.ze.R

/** What Zé can't do without — each granted in its own place in the system. */
enum class Permission(val title: Int, val why: Int, val how: Int) {

    OVERLAY(
        R.string.permission_overlay,
        R.string.permission_overlay_why,
        R.string.permission_overlay_how,
    ) {
        // True when the app may draw over other apps.
        override fun isOn(context: Context) = Settings.canDrawOverlays(context)
    },

    NOTIFICATIONS(
        R.string.permission_notifications,
        R.string.permission_notifications_why,
        R.string.permission_notifications_how,
    ) {
        // This is the app-wide notification switch, not a per-channel setting.
        override fun isOn(context: Context): Boolean =
            context.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
    },

    EXACT_ALARMS(
        R.string.permission_exact,
        R.string.permission_exact_why,
        R.string.permission_exact_how,
    ) {
        /** From Android 12 ([Build.VERSION_CODES.S]) exact alarms need their own grant. */
        override fun isOn(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    },

    FULL_SCREEN(
        R.string.permission_full_screen,
        R.string.permission_full_screen_why,
        R.string.permission_full_screen_how,
    ) {
        /** From 14 ([Build.VERSION_CODES.UPSIDE_DOWN_CAKE]) full-screen intents need their own grant. */
        override fun isOn(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    },

    BATTERY(
        R.string.permission_battery,
        R.string.permission_battery_why,
        R.string.permission_battery_how,
    ) {
        // True when this package is exempt from battery optimisation.
        override fun isOn(context: Context): Boolean =
            context.getSystemService(PowerManager::class.java)
                .isIgnoringBatteryOptimizations(context.packageName)
    };

    /**
     * Abstract, so each constant must supply its own check.
     */
    abstract fun isOn(context: Context): Boolean
}
