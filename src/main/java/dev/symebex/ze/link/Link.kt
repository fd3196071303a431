package dev.symebex.ze.link

/** Which server we are linked to, as whose. */
data class Link(val server: String, val personId: Long, val lockedKey: String)
