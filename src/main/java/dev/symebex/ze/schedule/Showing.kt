package dev.symebex.ze.schedule

/** A segment as shown, and whether it covers the moment it is shown at. */
data class Showing(

    val segment: Segment,

    /** Whether [segment] covers the moment it is shown at. */
    val covers: Boolean,

)
