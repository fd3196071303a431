/*
 * Sends the pairing code and a device name to the server and returns any answer other than Linked
 * unchanged. On Linked, it forgets reminders when the server or person differs from the stored
 * link, locks the key, saves the link and then starts syncing. NotKept means locking or saving
 * failed.
 */
package dev.symebex.ze.link

import android.content.Context
import android.os.Build
import dev.symebex.ze.Reminders
import dev.symebex.ze.clock.TabletClock
import dev.symebex.ze.sync.LinkAnswer
import dev.symebex.ze.sync.SyncJob
import dev.symebex.ze.sync.ZeServer

private const val LONGEST_NAME = 120

/**
 * Ask the server to pair us, and keep what it gives.
 *
 * Forgets the reminders when the pairing is with another server or person.
 */
fun linkTablet(context: Context, server: String, code: String): LinkAnswer {
    val device = "${Build.MANUFACTURER} ${Build.MODEL}".take(LONGEST_NAME)
    val answer = ZeServer(server, null, TabletClock(context)::reading).link(code, device)
    if (answer !is LinkAnswer.Linked) return answer
    // One lock held across the store and the reminders.
    synchronized(Reminders) {
        val store = LinkStore(context)
        val previous = store.link()
        // With no previous link, previous?.server is null and differs from server, so reminders
        // are forgotten here too.
        if (previous?.server != server || previous.personId != answer.personId) {
            Reminders.forget(context)
        }
        // When this returns NotKept, the reminders may already have been forgotten.
        val locked = KeySafe.lock(answer.key) ?: return LinkAnswer.NotKept
        if (!store.save(Link(server, answer.personId, locked))) return LinkAnswer.NotKept
    }
    // Syncing only starts once the link has been saved.
    SyncJob.keepGoing(context)
    SyncJob.now(context)
    return answer
}
