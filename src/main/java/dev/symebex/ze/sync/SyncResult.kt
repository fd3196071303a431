package dev.symebex.ze.sync

/** How a synchronisation ended. */
enum class SyncResult { DONE, TRY_AGAIN, STOPPED, UNLINKED }
