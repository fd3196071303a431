/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have: keys are
 * held in memory for the life of the process. Installed by the start and the tests, so KeySafe
 * runs unchanged.
 */
package dev.symebex.ze.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
    private val held = mutableMapOf<String, SecretKey>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Puts the provider in place, once. */
    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = synchronized(held) { held[alias] }
        override fun engineDeleteEntry(alias: String) { synchronized(held) { held.remove(alias) } }
        override fun engineContainsAlias(alias: String) = synchronized(held) { alias in held }
        override fun engineAliases(): Enumeration<String> = synchronized(held) { Collections.enumeration(held.keys.toList()) }
        override fun engineSize() = synchronized(held) { held.size }
        override fun engineIsKeyEntry(alias: String) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Gives null here, whereas the Android Keystore reports each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            synchronized(held) { held[alias] = key as SecretKey }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** An AES key generator that keeps its key under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
            if (random != null) this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            // Always makes a 32-byte key and ignores the spec's key size, block modes, purposes
            // and authentication settings, all of which the Android Keystore applies and enforces.
            // The key's bytes also stay readable here, whereas a Keystore key gives null from
            // getEncoded.
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES")
            synchronized(held) { held[checkNotNull(alias)] = key }
            return key
        }
    }
}
