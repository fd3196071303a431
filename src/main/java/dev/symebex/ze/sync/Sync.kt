/*
 * Runs one sync pass and maps its outcome to a SyncResult. run fetches the schedule, applies it
 * and reports. It then downloads media through Downloads and reports again only when the set of
 * stored files differs from before the download. Every Unlinked answer goes through unlinked(),
 * which erases the tablet only once isUnlinked agrees. The stop callback is polled between steps
 * and is also handed to the download.
 */
package dev.symebex.ze.sync

import dev.symebex.ze.link.firstUnlinked
import dev.symebex.ze.link.isUnlinked

/**
 * One sync pass: fetch the schedule, apply it, report back, download its media, and report
 * again if the stored media changed.
 */
class Sync(
    private val server: ZeServer,
    private val tablet: TabletState,
) {
    fun run(stop: () -> Boolean): SyncResult {
        when (val answer = server.schedule()) {
            is Answer.Text -> {
                // A schedule that isn't applied is still reported through notApplied, which then
                // asks for a retry.
                if (!tablet.apply(answer.text, answer.arrived)) return notApplied()
                // The server answered with a schedule that was applied, so any earlier unlinked
                // time is cleared.
                tablet.unlinkedAt = null

                // Report before downloading; report again only if the stored media changed.
                val state = tell()
                // A report answered with Unlinked ends the pass before any download starts.
                if (state === Answer.Unlinked) return unlinked()
                if (stop()) return SyncResult.STOPPED

                val schedule = tablet.schedule ?: return SyncResult.TRY_AGAIN
                val stored = tablet.files.present()
                val fetched =
                    Downloads(server, tablet.files, tablet::freeBytes, tablet::arrived)
                        .bring(schedule, stop)
                val after =
                    if (fetched === Answer.Unlinked || tablet.files.present() == stored) {
                        state
                    } else {
                        tell()
                    }
                return when {
                    fetched === Answer.Unlinked || after === Answer.Unlinked -> unlinked()
                    // Any answer other than Done from the download or the last report, Unreachable
                    // for example, leads to a retry.
                    fetched !== Answer.Done || after !== Answer.Done -> SyncResult.TRY_AGAIN
                    stop() -> SyncResult.STOPPED
                    else -> SyncResult.DONE
                }
            }
            is Answer.Unlinked -> return unlinked()
            is Answer.Unreachable -> return SyncResult.TRY_AGAIN
            else -> return notApplied()
        }
    }

    /** Sends the tablet's report to the server. */
    private fun tell(): Answer = server.report(tablet.report())

    /** Reports even when nothing was applied; retries unless the server no longer knows the tablet. */
    private fun notApplied(): SyncResult = if (tell() === Answer.Unlinked) unlinked() else SyncResult.TRY_AGAIN

    /** Erases the tablet once it has been unlinked long enough; otherwise remembers when it first was. */
    private fun unlinked(): SyncResult {
        val now = tablet.reading()
        return if (isUnlinked(tablet.unlinkedAt, now)) {
            tablet.erase()
            SyncResult.UNLINKED
        } else {
            tablet.unlinkedAt = firstUnlinked(tablet.unlinkedAt, now)
            SyncResult.TRY_AGAIN
        }
    }
}
