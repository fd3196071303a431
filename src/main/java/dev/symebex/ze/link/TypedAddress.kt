/*
 * Holds what readAddress returns: Good carries the normalised address, and the other two cases
 * name why it was refused.
 */
package dev.symebex.ze.link

/** Where to go for a link: an address, or the nature of what was typed. */
sealed interface TypedAddress {
    data class Good(val address: String) : TypedAddress

    /** Not a usable http or https address. */
    data object Wrong : TypedAddress

    /** Plain http where it is not allowed. */
    data object NotSecure : TypedAddress
}
