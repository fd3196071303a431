package dev.symebex.ze.schedule

/**
 * A photo or a video, addressed by [id]. [bytes] and [sha256] describe the complete file, so a
 * stored copy can be checked against them.
 */
data class Media(
    val id: Long,
    val isVideo: Boolean,
    val bytes: Long,
    val sha256: String
)
