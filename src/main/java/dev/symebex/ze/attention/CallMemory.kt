/*
 * Persists the one Called read by Attention in a preferences file named call, so whether a segment
 * is due survives a restart, even before the first unlock.
 */
package dev.symebex.ze.attention

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant

/**
 * Remembers the last call across restarts, in device-protected storage so it
 * can be read before the first unlock.
 */
class CallMemory(context: Context) {

    private val saved = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("call", Context.MODE_PRIVATE)

    fun last(): Called {
        // Without a saved id, the result is Called.NEVER.
        val id = saved.getString(ID, null) ?: return Called.NEVER
        return Called(id, Instant.ofEpochMilli(saved.getLong(AT, 0)))
    }

    /** Committed at once, not applied in the background. */
    fun save(called: Called) {
        // commit writes synchronously, so the record is stored before the ring starts.
        saved.edit().putString(ID, called.id).putLong(AT, called.at.toEpochMilli()).commit()
    }

    fun clear() {
        saved.edit().clear().commit()
    }

    private companion object {
        const val ID = "id"
        const val AT = "at"
    }
}
