/*
 * Picks one screen at a time from a fixed order of checks (link, permissions, done, calm) and
 * swaps the content view only when the chosen step differs, though the permission and calm screens
 * are rebuilt on every pass. Screen callbacks, permission results and each resume all lead into
 * render(), which recomputes the step from the stored link, granted permissions and the in-memory
 * later and settingUp state. On resume it also refreshes reminders and starts the sync job before
 * rendering, so the calm screen reflects the latest outlook.
 */
package dev.symebex.ze

import android.app.Activity
import android.os.Bundle
import dev.symebex.ze.link.LinkStore
import dev.symebex.ze.screen.CalmView
import dev.symebex.ze.screen.hideSystemBars
import dev.symebex.ze.screen.showSystemBars
import dev.symebex.ze.setup.DoneScreen
import dev.symebex.ze.setup.LinkScreen
import dev.symebex.ze.setup.Permission
import dev.symebex.ze.setup.PermissionScreen
import dev.symebex.ze.sync.SyncJob

/**
 * What the tablet shows on its own: the set-up screens while they are needed, then the calm screen.
 */
class MainActivity : Activity() {
    private enum class Step { LINK, PERMISSION, DONE, CALM }

    private lateinit var permissions: PermissionScreen
    private var step: Step? = null
    /**
     * Permissions put off during this activity's life, held only in memory, so a recreated
     * activity asks for them again.
     */
    private val later = mutableSetOf<Permission>()

    /** True from the moment the tablet is being set up until the done screen is left. */
    private var settingUp = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback records a put-off permission, so missing() skips it and render() moves on
        // to the next one, or past permissions entirely.
        permissions = PermissionScreen(this) {
            later += it
            render()
        }
        render()
    }

    override fun onResume() {
        super.onResume()
        Reminders.refresh(this)
        SyncJob.keepGoing(this)
        SyncJob.now(this)
        render()
    }

    override fun onStop() {
        super.onStop()
        // Opened only to show the time: once it is left, it closes.
        if (intent.action == ACTION_CALM) finish()
    }

    private fun next(): Step {
        val links = LinkStore(this)
        return when {
            // Checked first, so a calm launch skips every set-up check, even on an unlinked
            // tablet.
            intent.action == ACTION_CALM -> Step.CALM
            links.link() == null || links.key() == null -> Step.LINK
            // An unlinked tablet goes back to linking.
            links.unlinkedAt != null -> Step.LINK
            missing() != null -> Step.PERMISSION
            // Set-up has just been finished: say so once.
            settingUp -> Step.DONE
            else -> Step.CALM
        }
    }

    /** The next permission still to be asked for, passed over if it was only put off. */
    private fun missing(): Permission? =
        Permission.entries.firstOrNull { it !in later && !it.isOn(this) }

    /** Shows the screen for the current step; called again whenever something on the screens changes. */
    fun render() {
        val next = next()
        // Compared before step is overwritten, so the bars come back only on a real move away from
        // CALM.
        val changed = next != step
        // Leaving the calm screen gives the system bars back.
        if (changed && step == Step.CALM) window.decorView.showSystemBars()
        step = next
        when (next) {
            Step.LINK -> if (changed) setContentView(LinkScreen(this) { render() }.view)
            // Unlike LINK and DONE, this is redrawn on every render, so after each grant or
            // put-off the next missing permission appears.
            Step.PERMISSION -> missing()?.let { setContentView(permissions.show(it)) }
            Step.DONE -> if (changed) setContentView(DoneScreen(this) {
                settingUp = false
                render()
            }.view)
            // Also redrawn on every render, so the colour mark follows each fresh outlook.
            Step.CALM -> calm()
        }
        // Any pass through linking or permissions arms the done screen, while a tablet already set
        // up never sees it.
        if (next == Step.LINK || next == Step.PERMISSION) settingUp = true
    }

    private fun calm() {
        setContentView(CalmView(this, mark = Reminders.outlook(this).mark))
        window.decorView.hideSystemBars()
    }

    override fun onRequestPermissionsResult(requestCode: Int, names: Array<String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, names, results)
        render()
    }

    companion object {
        /** Opens the tablet straight on the calm screen. */
        const val ACTION_CALM = "dev.symebex.ze.CALM"
    }
}
