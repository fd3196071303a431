/*
 * Runs sync passes on a background thread inside a JobService and schedules them. The companion's
 * running field, guarded by lock, holds the round in progress, and askAgain sets that round's
 * again flag so a new request joins it instead of starting a second job. work loops over syncOnce
 * under oneAtATime, refreshes reminders, and repeats while again is set and the round is not
 * stopped. onStopJob and cancelAll set stopped, which the pass sees through its stop callback.
 * endedAt lets onNetwork skip syncs that come soon after a pass.
 */
package dev.symebex.ze.sync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import dev.symebex.ze.Reminders
import dev.symebex.ze.link.LinkStore
import kotlin.concurrent.thread

/**
 * Runs sync passes as a job.
 *
 * [now] asks for a one-off pass and [keepGoing] for a periodic one. A request made while a
 * round runs makes that round go again instead of queuing a second job.
 */
class SyncJob : JobService() {
    /**
     * Flags shared between the sync thread and the callers; both are volatile because the stop
     * callback reads them without taking lock.
     */
    private class Round {
        /** Set when another sync was asked for while this round runs. */
        @Volatile var again = false

        @Volatile var stopped = false
    }

    /**
     * The round this service instance started, so onStopJob stops only its own round.
     */
    private var mine: Round? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val round = Round()
        synchronized(lock) {
            // If a round is already running, this job marks it to go again and returns false, so
            // the scheduler treats the job as finished at once.
            if (askAgain()) return false
            running = round
        }
        mine = round
        thread(name = "sync") { work(round, params) }
        return true
    }

    private fun work(
        round: Round,
        params: JobParameters,
    ) {
        var result: SyncResult
        do {
            // Cleared before each pass, so only requests made during that pass cause another loop.
            round.again = false

            // One sync pass at a time, whoever asked for it.
            result =
                synchronized(oneAtATime) {
                    orTryAgain { syncOnce(round) }
                }
            // Uses elapsed realtime, so changes to the wall clock do not affect onNetwork's rest
            // window.
            endedAt = SystemClock.elapsedRealtime()
            // Reminders are refreshed after every pass, failed or not.
            result =
                orTryAgain {
                    Reminders.refresh(this)
                    result
                }
            Log.i("Ze", "sync: $result")
        } while (!ended(round))

        // A stopped round doesn't report back to the scheduler.
        if (!round.stopped) jobFinished(params, result == SyncResult.TRY_AGAIN && params.jobId == NOW)
    }

    /** Turns any exception into a retry, so a failing pass doesn't bring down the sync thread. */
    private fun orTryAgain(work: () -> SyncResult): SyncResult =
        try {
            work()
        } catch (failure: Exception) {
            Log.w("Ze", "sync: ${failure.javaClass.simpleName}")
            SyncResult.TRY_AGAIN
        }

    private fun syncOnce(round: Round): SyncResult {
        val store = LinkStore(this)
        // With no link there is nothing to sync, so the pass counts as done; a link whose key
        // won't open leads to a retry.
        val link = store.link() ?: return SyncResult.DONE
        val tablet = ThisTablet(this, link)
        val key = store.open(link) ?: return SyncResult.TRY_AGAIN

        return Sync(ZeServer(link.server, key, tablet::reading), tablet).run {
            // The pass ends early on a stop, or on a new request, because the loop will run it
            // again anyway.
            round.stopped || round.again
        }
    }

    /** True when the round is over: stopped, or not asked to run again. */
    private fun ended(round: Round): Boolean {
        synchronized(lock) {
            val over = round.stopped || !round.again
            // Clears running only if it still holds this round, so a newer round's entry stays.
            if (over && running === round) {
                running = null
            }
            return over
        }
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // The running pass sees the stop at its next check.
        synchronized(lock) {
            mine?.stopped = true
            // Clears the slot only while it still holds this service's round.
            if (running === mine) running = null
        }

        // Returning true asks the scheduler to reschedule the stopped job.
        return true
    }

    companion object {
        private const val NOW = 1
        private const val TIMER = 2

        // JobScheduler's shortest periodic interval.
        private const val EVERY_MILLIS = 15 * 60 * 1000L
        private const val FIRST_RETRY_MILLIS = 60 * 1000L

        /** How long after a pass a new network may ask for another. */
        private const val NETWORK_REST_MILLIS = 60 * 1000L

        /** Lets the first network change always pass. */
        private const val NEVER = -NETWORK_REST_MILLIS

        private val lock = Any()

        /** One sync pass at a time. */
        private val oneAtATime = Any()
        private var running: Round? = null

        @Volatile
        private var endedAt = NEVER

        /** Schedules the periodic sync, unless one is already pending. */
        fun keepGoing(context: Context) {
            // Only a linked tablet syncs.
            if (LinkStore(context).link() == null) return
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (scheduler.getPendingJob(TIMER) != null) return

            scheduler.schedule(
                JobInfo.Builder(TIMER, ComponentName(context, SyncJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(EVERY_MILLIS)
                    .setPersisted(true)
                    .build(),
            )
        }

        /** Asks for a sync when a network comes up, unless a pass ended less than a minute ago. */
        fun onNetwork(context: Context) {
            // For example, if a pass ended at 100000 ms and the network arrives at 130000 ms,
            // 30000 is less than 60000, so nothing is asked.
            if (SystemClock.elapsedRealtime() - endedAt >= NETWORK_REST_MILLIS) now(context)
        }

        /** Asks for a sync now; a round in progress is asked to run again instead. */
        fun now(context: Context) {
            if (LinkStore(context).link() == null) return
            // Joining a running round means no job is scheduled.
            val joined = synchronized(lock) { askAgain() }
            if (joined) return

            val scheduler = context.getSystemService(JobScheduler::class.java)
            // Expedited where the system allows it; otherwise a regular job.
            val fast =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    scheduler.schedule(
                        job(context).setExpedited(true).build(),
                    ) == JobScheduler.RESULT_SUCCESS

            // If the SDK is below S or the expedited request fails, the same NOW job is scheduled
            // without expedition.
            if (!fast) scheduler.schedule(job(context).build())
        }

        private fun job(context: Context) =
            JobInfo.Builder(NOW, ComponentName(context, SyncJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(FIRST_RETRY_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true)

        private fun askAgain(): Boolean {
            // With no round running, the caller has to start one itself.
            val round = running ?: return false
            round.again = true
            return true
        }

        /** Stops the running round and cancels every scheduled job. */
        fun cancelAll(context: Context) {
            synchronized(lock) {
                running?.stopped = true
                running = null
            }

            // This cancels both the NOW and TIMER jobs of this app, so keepGoing has to be called
            // again to restore the periodic sync.
            context.getSystemService(JobScheduler::class.java).cancelAll()
        }
    }
}
