/*
 * Encrypts and decrypts strings with one AES-GCM key in the Android Keystore, generated on the
 * first lock when none is saved. lock writes the IV the cipher chose in front of the ciphertext,
 * and open splits that prefix back off. Every keystore or cipher exception passes through trying,
 * is logged by class name only, and turns into null. After forget, older locked text no longer
 * opens, and the next lock makes a new key.
 */
package dev.symebex.ze.link

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

/**
 * Locks and opens text with an AES-GCM key kept in the Android Keystore.
 *
 * The locked form is the IV followed by the ciphertext, in Base64.
 */
object KeySafe {

    /** Lock the text, for storing in the clear. Null if the keystore will not lock it. */
    fun lock(text: String): String? = trying {
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is passed in, so the cipher picks a fresh one, read back below through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, saved() ?: create())
        val locked = cipher.doFinal(text.encodeToByteArray())
        // For example, 5 text bytes give 12 IV bytes plus 5 ciphertext bytes plus a 16-byte tag,
        // 33 bytes in all before Base64.
        Base64.encodeToString(cipher.iv + locked, Base64.NO_WRAP)
    }

    /** The text, back from where [lock] left it. Null when it cannot be opened. */
    fun open(locked: String): String? = trying {
        val bytes = Base64.decode(locked, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(CIPHER)
        // With no saved key, saved() is null and init throws, so open returns null.
        cipher.init(Cipher.DECRYPT_MODE, saved(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        // With 33 bytes, the IV is bytes 0 to 11 and the remaining 21 are decrypted; a changed
        // byte fails the tag check and gives null.
        cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES).decodeToString()
    }

    /** Throw the keystore key away, so nothing locked with it can be opened. */
    fun forget() {
        trying { store().deleteEntry(NAME) }
    }

    /**
     * An AndroidKeyStore instance must be loaded before use, and load(null) does that.
     */
    private fun store(): KeyStore = KeyStore.getInstance(STORE).apply { load(null) }
    private fun saved(): SecretKey? = store().getKey(NAME, null) as? SecretKey

    private fun create(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE)
        generator.init(
            KeyGenParameterSpec.Builder(NAME, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    /** Null when the keystore will not do it. */
    private fun <T> trying(use: () -> T?): T? {
        return try {
            use()
        } catch (failure: Exception) {
            failure.failed()
        }
    }

    /**
     * Returning Nothing? lets this stand in for any T? in trying.
     */
    private fun Exception.failed(): Nothing? {
        Log.w("Ze", "keystore: ${javaClass.simpleName}")
        return null
    }

    private const val STORE = "AndroidKeyStore"
    private const val NAME = "ze-tablet"
    private const val CIPHER = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128
}
