/*
 * Decides which media files of a schedule to download and drives each transfer through ZeServer.
 * The public bring skips files that are present, marked wrong, or too large for the free space. It
 * then turns each file's answer into continuing, stopping or remembering a refusal. The private
 * bring resumes from the partial file and, once that part is long enough, passes it to
 * files.accept and reports the id through arrived. keepOnly with the planned ids may run before
 * the loop and again after it.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.schedule.Media
import dev.symebex.ze.schedule.MediaFiles
import dev.symebex.ze.schedule.Schedule

/**
 * Choosing what to bring, and knowing when it has come.
 */
class Downloads(
    private val server: ZeServer,
    private val files: MediaFiles,
    private val freeBytes: () -> Long,
    private val arrived: (Long) -> Unit,
) {
    /**
     * Brings the plan's missing files that fit in the free space. Unlinked and Unreachable
     * stop at once; a refusal is returned at the end, or at once when it is 429.
     */
    fun bring(schedule: Schedule, stop: () -> Boolean): Answer {
        // Computed once, so files that arrive during the loop do not change this list.
        val missing = schedule.media.filterNot { files.has(it) }
        val planned = schedule.media.mapTo(mutableSetOf()) { it.id }

        // Files the plan no longer needs go first when nothing is missing or something does not fit.
        if (missing.isEmpty() || missing.any { !fits(it) }) files.keepOnly(planned)

        // Files that arrived wrong before are not tried again here.
        val candidates = missing.filterNot { files.wasWrong(it) }

        // Only the last non-429 refusal is kept, and it is returned only if the loop finishes.
        var refused: Answer.Refused? = null
        for (media in candidates) {
            // Checked before each file, so stopping returns Done rather than an error.
            if (stop()) return Answer.Done
            // Free space is checked again per file, so a smaller later file can still be fetched
            // after a big one is skipped.
            if (!fits(media)) continue

            when (val answer = bring(media, stop)) {
                Answer.Unlinked, Answer.Unreachable -> return answer
                Answer.Done -> Unit
                is Answer.Refused -> {
                    // Too many requests: stop for now.
                    if (answer.status == 429) return answer
                    // Remember the refusal and go on with the other files.
                    refused = answer
                }
                is Answer.Text -> Unit
            }
        }

        // Once every planned file is here, the rest can go.
        if (schedule.media.all { files.has(it) }) files.keepOnly(planned)

        return refused ?: Answer.Done
    }

    private fun bring(media: Media, stop: () -> Boolean): Answer {
        val part = files.part(media)
        // A part already at full length skips the request and goes straight to acceptance.
        if (part.length() < media.bytes) {
            try {
                val answer = server.media(media, part, stop)
                // Any non-Done answer, or a stop during the transfer, returns before acceptance
                // and leaves the part to resume later.
                if (answer != Answer.Done || stop()) return answer
            } catch (full: NoRoom) {
                // Out of room on the disk: this file stops without a failure.
                return Answer.Done
            }
        }
        // arrived fires only when accept returns true.
        if (files.accept(media)) arrived(media.id)
        return Answer.Done
    }

    // Keeps SPARE bytes free besides what is left of the file.
    private fun fits(media: Media): Boolean {
        // For example, a 200 MB file with 150 MB already saved fits only if more than 50 MB plus
        // SPARE is free.
        val remaining = media.bytes - files.part(media).length()
        return freeBytes() > remaining + SPARE
    }

    private companion object {
        /**
         * This is 50 MiB, or 52,428,800 bytes.
         */
        const val SPARE = 50L * 1024L * 1024L
    }
}
