package dev.symebex.ze.screen

/** What state the tablet is in, as far as any of its surfaces could care. */
data class Tablet(
    val locked: Boolean,
    val screenOn: Boolean,
    val waking: Boolean,
    val putAside: Boolean = false,
    /** The screen is off and the shown reminder is the one that was lit. */
    val turnedOff: Boolean = false,
)
