/*
 * Decides when refusals from the server count as unlinked, measured in running time within one
 * boot.
 */
package dev.symebex.ze.link

import dev.symebex.ze.clock.Reading
import java.time.Duration

/** How long, within one boot, the server has to refuse us before the tablet counts as unlinked. */
private val APART = Duration.ofMinutes(10)

/**
 * With a first reading at 5 minutes and now at 15 minutes in the same boot, this is true; after a
 * reboot, it is false.
 */
fun isUnlinked(first: Reading?, now: Reading): Boolean =
    first != null && first.boot == now.boot && now.running.minus(first.running) >= APART

/**
 * The reading that keeps time.
 *
 * The first one is kept while the boot is the same; after a new boot, [now] starts over.
 */
fun firstUnlinked(first: Reading?, now: Reading): Reading {
    return if (first != null && first.boot == now.boot) first else now
}
