/*
 * Keeps media in one folder: a finished file is named by its bare id, a download in progress by id
 * plus .part, and a failed hash check leaves id plus .wrong. A download grows the part file,
 * accept checks its length and SHA-256 before renaming it to the bare id, and has then checks only
 * the length.
 */
package dev.symebex.ze.schedule

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Media files under [folder], each named after its media id. A file only counts as held
 * ([has]) when its length is exactly [Media.bytes].
 */
class MediaFiles(private val folder: File) {

    /** Keeps the files in device-protected storage, so they are reachable before the first unlock. */
    constructor(context: Context) : this(
        File(context.createDeviceProtectedStorageContext().filesDir, "media")
    )

    /**
     * A null id, a missing file or a directory with that name all give null; unlike has, this does
     * not check the length.
     */
    fun find(id: Long?): File? = id?.let { File(folder, it.toString()) }?.takeIf { it.isFile }

    /** Whether the file for this media exists and has the expected length. */
    fun has(media: Media): Boolean = find(media.id)?.length() == media.bytes

    /** The ids of all files named after an id, in ascending order. */
    fun present(): List<Long> =
        folder.listFiles()
            ?.filter(File::isFile)
            ?.mapNotNull { it.name.toLongOrNull() }
            ?.sorted()
            .orEmpty()

    /**
     * The partial download for [media]. The same file is returned on every call, so a download can
     * resume from its current length; a part longer than the expected size is deleted first.
     */
    fun part(media: Media): File {
        // Creates the folder on first use, and does nothing if it already exists.
        folder.mkdirs()
        return File(folder, "${media.id}$PART").also { part ->
            if (part.length() > media.bytes) part.delete()
        }
    }

    /**
     * Moves a complete part into place if its hash matches. A part whose hash does not match is
     * deleted and a mark is left for [wasWrong].
     */
    fun accept(media: Media): Boolean {
        val part = part(media)
        // A part shorter than the expected size stays in place so the download can resume; for
        // example, 4096 of 10000 bytes returns false without hashing.
        if (part.length() != media.bytes) return false
        if (part.sha256() != media.sha256) {
            part.delete()
            // If a mark already exists, createNewFile leaves it alone, so the mark keeps its older
            // timestamp.
            File(folder, "${media.id}$WRONG").createNewFile()
            return false
        }
        // If the rename fails this returns false, and the part stays for another attempt.
        return part.renameTo(File(folder, media.id.toString()))
    }

    /**
     * Whether a download of this media recently failed its hash check. A mark older than
     * [WRONG_FOR_MILLIS] (or dated in the future) is deleted and no longer counts.
     */
    fun wasWrong(media: Media): Boolean {
        val mark = File(folder, "${media.id}$WRONG")
        if (!mark.exists()) return false
        // Only an age from 0 to 3,600,000 ms counts: a mark 59 minutes old is fresh, but one 61
        // minutes old, or one with a future timestamp and so a negative age, is deleted.
        val fresh = (System.currentTimeMillis() - mark.lastModified()) in 0..WRONG_FOR_MILLIS
        if (!fresh) mark.delete()
        return fresh
    }

    /** Deletes every file, parts and marks included, whose id is not in [ids]. */
    fun keepOnly(ids: Set<Long>) {
        // Files match on the text before the first dot, so 42, 42.part and 42.wrong all share id
        // 42; files whose names are not numbers are deleted too.
        all().filter { it.name.substringBefore('.').toLongOrNull() !in ids }.forEach(File::delete)
    }

    /**
     * Removes the folder itself; part creates it again on next use.
     */
    fun clear() {
        folder.deleteRecursively()
    }

    private fun all(): List<File> = folder.listFiles()?.filter(File::isFile) ?: emptyList()

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters to compare with
        // Media.sha256.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        // Suffix of a download still in progress.
        const val PART = ".part"

        // How long a failed hash check keeps counting.
        const val WRONG_FOR_MILLIS = 60 * 60 * 1000L

        // Suffix of the mark left by a download whose hash did not match.
        const val WRONG = ".wrong"
    }
}
