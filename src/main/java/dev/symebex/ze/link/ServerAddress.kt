package dev.symebex.ze.link

import java.net.URI
import java.net.URISyntaxException

private const val LAST_PORT = 65535

/**
 * Read the address a carer typed.
 *
 * Without a scheme, https is assumed. Only http and https hosts with a dot are taken.
 */
fun readAddress(typed: String, httpAllowed: Boolean): TypedAddress {
    val guess = typed.trim()
    // A bare host name gets the scheme a URI wants.
    val uri = try {
        URI(if ("://" in guess) guess else "https://$guess")
    } catch (e: URISyntaxException) {
        return TypedAddress.Wrong
    }
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    // A bare word reads as a host too, so a host has to have a dot.
    if (host == null || '.' !in host || uri.userInfo != null || uri.port > LAST_PORT ||
        scheme !in setOf("http", "https")
    ) {
        return TypedAddress.Wrong
    }
    if (scheme == "http" && !httpAllowed) return TypedAddress.NotSecure
    return TypedAddress.Good("$scheme://$host${if (uri.port == -1) "" else ":${uri.port}"}")
}
