/*
 * Builds one inflated setup view and refills it for whichever permission is shown. show sets the
 * counter, title, reason and steps, and points Allow at ask and Later at the onLater callback. It
 * also rebuilds a status row for every permission. ask sends the user to the matching system
 * settings page through open and start, or, for notifications, to Android's runtime prompt the
 * first time. The view is reused, so each show call replaces the previous texts, listeners and
 * rows.
 */
package dev.symebex.ze.setup

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import dev.symebex.ze.R

/**
 * One screen that shows every permission, and asks for one of them.
 */
class PermissionScreen(
    private val activity: Activity,
    private val onLater: (Permission) -> Unit,
) {
    /**
     * Set after the first runtime request and kept only as long as this object, so a new
     * PermissionScreen would ask through the system dialog again.
     */
    private var askedNotifications = false

    /**
     * Inflated on the first show call with no parent and then returned unchanged on every later
     * call.
     */
    private val view: View by lazy {
        activity.layoutInflater.inflate(R.layout.setup_permission, null)
    }

    fun show(permission: Permission): View = view.apply {
        // The position is the enum ordinal plus one, so the third entry is formatted with 3 and
        // the total entry count.
        findViewById<TextView>(R.id.permission_count).text =
            activity.getString(R.string.permission_count, permission.ordinal + 1, Permission.entries.size)
        findViewById<TextView>(R.id.permission_title).setText(permission.title)
        findViewById<TextView>(R.id.permission_why).setText(permission.why)
        findViewById<TextView>(R.id.permission_how).setText(permission.how)

        // Listeners are replaced on each show, so a click always acts on the permission shown
        // last.
        findViewById<Button>(R.id.permission_allow).setOnClickListener { ask(permission) }
        findViewById<Button>(R.id.permission_later).setOnClickListener { onLater(permission) }

        val list = findViewById<LinearLayout>(R.id.permission_list)
        // Cleared first because the view is reused; without this, rows from earlier show calls
        // would pile up under the new ones.
        list.removeAllViews()
        for (other in Permission.entries) list.addView(line(other))
    }

    /**
     * The grant state is read when the row is built, so the list shows changes only after the next
     * show call.
     */
    private fun line(permission: Permission): TextView = TextView(activity, null, 0, R.style.Setup_Text).apply {
        val granted = permission.isOn(activity)
        text = activity.getString(
            R.string.permission_line,
            activity.getString(permission.title),
            activity.getString(if (granted) R.string.permission_on else R.string.permission_off),
        )
        setTextColor(activity.getColor(if (granted) R.color.setup_good else R.color.setup_quiet))
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            activity.getDrawable(if (granted) R.drawable.setup_on else R.drawable.setup_off), null, null, null,
        )
        // Converts dp to pixels by display density; at density 2.0 this gives 24px before the icon
        // and 16px above and below.
        compoundDrawablePadding = (12 * resources.displayMetrics.density).toInt()
        val ends = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, ends, 0, ends)
    }

    private fun ask(permission: Permission) {
        when (permission) {
            Permission.OVERLAY ->
                open(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)

            Permission.NOTIFICATIONS -> askNotifications()

            // Below Android 12 no branch runs, so Allow does nothing for this permission.
            Permission.EXACT_ALARMS ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    open(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                }

            // Below Android 14 no branch runs, so Allow does nothing here either.
            Permission.FULL_SCREEN ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    open(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                }

            Permission.BATTERY ->
                open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        }
    }

    private fun askNotifications() {
        // Android's own dialog is asked for once; after that, only the settings page is opened.
        val shown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !askedNotifications &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        // This is true only on Android 13 or later, before the first request, while the permission
        // is not granted.
        if (shown) {
            askedNotifications = true
            // The result goes to the activity with request code 0 and is not handled in this
            // class.
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        } else {
            // Taken on older versions, once granted, or after the single request.
            start(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName),
            )
        }
    }

    /**
     * The package URI points the settings page at this app rather than at a general list.
     */
    private fun open(action: String) {
        start(Intent(action, Uri.parse("package:${activity.packageName}")))
    }

    /**
     * A missing settings screen shows a message instead of crashing the activity.
     */
    private fun start(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(activity).setMessage(R.string.permission_not_found).show()
        }
    }
}
