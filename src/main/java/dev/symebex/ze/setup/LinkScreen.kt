/*
 * Links the tablet from the typed server address and code. `tryToLink` checks the address, the
 * code length and the network in turn, and stops at the first failure with a message on `wrong`.
 * Once every check passes, `busy` locks the inputs and `linkTablet` runs on a worker thread. The
 * answer comes back on the UI thread, where the inputs are unlocked and `tell` either calls
 * `onLinked` or shows the matching message. The enabled state of `go` doubles as the guard against
 * a second request.
 */
package dev.symebex.ze.setup

import android.app.Activity
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.symebex.ze.BuildConfig
import dev.symebex.ze.R
import dev.symebex.ze.link.TypedAddress
import dev.symebex.ze.link.readAddress
import dev.symebex.ze.link.linkTablet
import dev.symebex.ze.sync.LinkAnswer
import kotlin.concurrent.thread

/**
 * Join the family: type the server and the code.
 *
 * The address is checked by [readAddress] before anything is sent ([TypedAddress]).
 * While a request is in flight, nothing in here moves, so it can't be set off again.
 */
class LinkScreen(private val activity: Activity, private val onLinked: () -> Unit) {

    val view: View = activity.layoutInflater.inflate(R.layout.setup_link, null)

    private val address: EditText = view.findViewById(R.id.link_address)
    private val code: EditText = view.findViewById(R.id.link_code)
    private val wrong: TextView = view.findViewById(R.id.link_wrong)
    private val go: Button = view.findViewById(R.id.link_go)

    init {
        // The button and the keyboard's Done key both lead to `tryToLink`.
        go.setOnClickListener { tryToLink() }
        code.setOnEditorActionListener { _, action, _ ->
            val done = action == EditorInfo.IME_ACTION_DONE
            if (done) tryToLink()
            // Returns true only for Done, consuming it; other actions keep their default handling.
            done
        }
    }

    private fun tryToLink() {
        if (!go.isEnabled) return

        // Parsed as the caregiver wrote it.
        val server = when (val parsed = readAddress(address.text.toString(), BuildConfig.DEBUG)) {
            is TypedAddress.Good -> parsed.address
            TypedAddress.NotSecure -> return fail(R.string.link_needs_https, address)
            TypedAddress.Wrong -> return fail(R.string.link_wrong_address, address)
        }
        val zeCode = code.text.toString()
        // Only the length is checked here: any eight characters pass on to the server.
        if (zeCode.length != CODE_DIGITS) return fail(R.string.link_short_code, code)

        // No network: say so before trying.
        val connected = activity.getSystemService(ConnectivityManager::class.java).activeNetwork != null
        if (!connected) return fail(R.string.link_offline)

        // Clears any earlier error before the new attempt.
        wrong.visibility = View.GONE
        busy(true)

        // Hide the keyboard while linking.
        activity.getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(view.windowToken, 0)

        // The network call stays off the main thread; `linkTablet` is given the application
        // context.
        thread(name = "link") {
            val answer = linkTablet(activity.applicationContext, server, zeCode)
            activity.runOnUiThread {
                // Re-enabled before `tell`, so `fail` can give focus to a field that was disabled
                // while busy.
                busy(false)
                tell(answer)
            }
        }
    }

    private fun tell(answer: LinkAnswer) {
        when (answer) {
            is LinkAnswer.Linked -> onLinked()
            LinkAnswer.WrongCode -> fail(R.string.link_wrong_code, code)
            is LinkAnswer.TooMany -> {
                // Round up, so the wait is never promised shorter than it is.
                val wait = answer.secondsToWait?.let { (it + 59) / 60 } ?: USUAL_WAIT_SECONDS / 60
                // A value of 0 becomes 1, so the message never says zero minutes; the plural takes
                // an Int.
                val minutes = wait.coerceAtLeast(1).toInt()
                fail(
                    activity.resources.getQuantityString(R.plurals.link_too_many, minutes, minutes),
                )
            }
            LinkAnswer.Unreachable -> fail(R.string.link_unreachable)
            LinkAnswer.NotSecure -> fail(R.string.link_not_secure)
            LinkAnswer.ServerFailed -> fail(R.string.link_server_failed)
            LinkAnswer.NotKept -> fail(R.string.link_not_kept)
            LinkAnswer.NotZe -> fail(R.string.link_not_ze)
        }
    }

    /**
     * Takes a string resource id and passes on the resolved text.
     */
    private fun fail(message: Int, field: EditText? = null) = fail(activity.getString(message), field)

    private fun fail(message: String, field: EditText? = null) {
        wrong.text = message
        wrong.visibility = View.VISIBLE
        // `field` is null for errors not tied to one input, such as the network or server errors.
        if (field != null) {
            // Previous value selected: one stroke and it's redone, without hunting.
            field.requestFocus()
            field.selectAll()
        }
    }

    private fun busy(now: Boolean) {
        // Every input is locked together, so neither field can change mid-request.
        go.isEnabled = !now
        go.alpha = if (now) BUSY_ALPHA else 1f
        go.setText(if (now) R.string.link_going else R.string.link_go)
        address.isEnabled = !now
        code.isEnabled = !now
    }

    private companion object {
        const val CODE_DIGITS = 8
        const val USUAL_WAIT_SECONDS = 15 * 60L

        // The button is dimmed while a link is in flight.
        const val BUSY_ALPHA = 0.6f
    }
}
