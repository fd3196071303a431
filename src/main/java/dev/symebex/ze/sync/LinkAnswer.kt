/*
 * These are the possible results of sending a link code, from success with a key and person id to
 * refusals and connection failures.
 */
package dev.symebex.ze.sync

/** What the server said to a link code. */
sealed interface LinkAnswer {
    /**
     * The overridden toString applies only to text output; equals and hashCode still compare the
     * key.
     */
    data class Linked(val key: String, val personId: Long) : LinkAnswer {
        // The key is left out of the text.
        override fun toString(): String = "Linked"
    }
    data object WrongCode : LinkAnswer
    data class TooMany(val secondsToWait: Long?) : LinkAnswer
    data object ServerFailed : LinkAnswer
    data object NotZe : LinkAnswer
    data object Unreachable : LinkAnswer

    data object NotKept : LinkAnswer

    data object NotSecure : LinkAnswer
}
