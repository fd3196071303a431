/*
 * Keeps the current link (server, person id and the key as KeySafe.lock left it) together with an
 * unlinked-since reading, all in device-protected preferences. key() opens the stored key through
 * KeySafe on every call. save clears everything first, the unlinked reading included, and clear
 * also deletes the keystore key.
 */
package dev.symebex.ze.link

import android.content.Context
import android.content.SharedPreferences
import dev.symebex.ze.clock.Reading
import java.time.Duration
import java.time.Instant

/**
 * Where we keep which server we are linked to.
 *
 * The key is stored locked by [KeySafe].
 */
class LinkStore(context: Context) {

    // Device-protected storage, readable before the device is first unlocked.
    private val saved = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("link", Context.MODE_PRIVATE)

    fun link(): Link? =
        saved.getString(SERVER, null)?.let {
            // A link exists whenever the server entry does, and a missing person id reads as 0.
            Link(it, saved.getLong(PERSON, 0), saved.getString(KEY, null).orEmpty())
        }

    /** The key, or null when there is no link to put it in, or it cannot be read. */
    fun key(): String? = link()?.let(::open)

    /** The key, open - or null when it cannot be. */
    fun open(link: Link): String? = KeySafe.open(link.lockedKey)

    /** Save it, replacing anything kept before. True when it was committed. */
    fun save(link: Link): Boolean =
        saved.edit().clear()
            .putString(SERVER, link.server).putLong(PERSON, link.personId)
            .putString(KEY, link.lockedKey)
            .commit()

    /** Forget the link. */
    fun clear() {
        saved.edit().clear().commit()
        // Once the key is gone, a locked key copied from elsewhere cannot be opened either.
        KeySafe.forget()
    }

    /**
     * When the server first stopped taking us, as the tablet measured it - or null
     * while it still does.
     *
     * Clearing it writes nothing when nothing was stored.
     */
    var unlinkedAt: Reading?
        get() = if (saved.contains(GONE_RUNNING)) {
            // Only running time and boot number are stored, so the wall-clock part always comes
            // back as Instant.EPOCH.
            Reading(Instant.EPOCH, Duration.ofMillis(saved.getLong(GONE_RUNNING, 0)), saved.getInt(GONE_BOOT, 0))
        } else {
            null
        }
        set(value) {
            // Clearing an absent reading returns early, so nothing is written.
            if (value == null && !saved.contains(GONE_RUNNING)) return
            val edit = saved.edit()
            if (value == null) {
                edit.remove(GONE_RUNNING).remove(GONE_BOOT)
            } else {
                // The running time is kept in whole milliseconds, so anything finer is dropped.
                edit.putLong(GONE_RUNNING, value.running.toMillis()).putInt(GONE_BOOT, value.boot)
            }
            // commit writes synchronously, so the next read sees the change.
            edit.commit()
        }

    private companion object {
        const val SERVER = "server"
        const val PERSON = "person"

        /** The key, locked in the keystore (see [KeySafe]). */
        const val KEY = "key"

        /** When we first stopped linking, and in which boot - see [unlinkedAt]. */
        const val GONE_RUNNING = "gone_running"
        const val GONE_BOOT = "gone_boot"
    }
}
