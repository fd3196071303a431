package dev.symebex.ze.link

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerAddressTest {
    @Test
    fun anAddressGetsHttpsWhenTypedBareAndKeepsOnlySchemeHostAndPort() {
        assertEquals(TypedAddress.Good("https://ze.example.org"), readAddress("  Ze.Example.org/family ", false))
        assertEquals(TypedAddress.Good("https://ze.example.org:8443"), readAddress("HTTPS://ze.example.org:8443", false))
        assertEquals(TypedAddress.Good("http://127.0.0.1:8080"), readAddress("http://127.0.0.1:8080", true))
    }

    @Test
    fun anAddressWithoutADottedHostWithUserInfoOrAnotherSchemeIsWrong() {
        for (typed in listOf("", "localhost:8080", "https://me:secret@ze.example.org", "ftp://ze.example.org", "ze example.org")) {
            assertEquals(typed, TypedAddress.Wrong, readAddress(typed, true))
        }
    }

    @Test
    fun plainHttpIsNotSecureUnlessAllowed() {
        assertEquals(TypedAddress.NotSecure, readAddress("http://ze.example.org", false))
    }
}
