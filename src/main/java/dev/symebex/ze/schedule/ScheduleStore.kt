/*
 * Keeps the schedule as one AtomicFile. save writes raw text without checking it. load parses that
 * text with ScheduleJson.read, and gives null when the file is absent, refused or unreadable,
 * logging the last two cases.
 */
package dev.symebex.ze.schedule

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

// The schedule on disk, or nothing.
class ScheduleStore(context: Context) {
    /**
     * Device-protected storage stays readable before the user first unlocks the device.
     */
    private val file = AtomicFile(File(context.createDeviceProtectedStorageContext().filesDir, "schedule.json"))

    fun load(): Schedule? = try {
        ScheduleJson.read(file.readFully().decodeToString())
    } catch (_: FileNotFoundException) {
        // Nothing to load yet.
        null
    } catch (refused: InvalidSchedule) {
        Log.w("Ze", "the saved schedule cannot be read: ${refused.message}")
        null
    } catch (failure: IOException) {
        Log.w("Ze", "the saved schedule cannot be read: ${failure.javaClass.simpleName}")
        null
    }

    fun clear() = file.delete()

    @Throws(IOException::class)
    fun save(text: String) {
        val stream = file.startWrite()
        try {
            stream.write(text.encodeToByteArray())
            file.finishWrite(stream)
        } catch (failure: Exception) {
            // The partial write is discarded, so the previous file stays intact.
            file.failWrite(stream)
            throw failure
        }
    }
}
