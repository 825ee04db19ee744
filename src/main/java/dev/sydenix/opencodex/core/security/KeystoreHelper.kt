/*
 * Seals strings with AES/GCM under a single Keystore key, which is fetched or created on every
 * encrypt and decrypt call. Encrypt lets the cipher choose the IV and stores it in front of the
 * output. Decrypt splits that prefix off again before checking and opening the rest.
 */
package dev.sydenix.opencodex.core.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts secrets with an AES/GCM key kept in the Android Keystore.
 * The stored form is Base64 of the 12-byte IV followed by the cipher text.
 */
class KeystoreHelper(context: Context) {
    companion object {
        private const val PROVIDER = "AndroidKeyStore"
        private const val KEY_ALIAS = "opencodex_secret_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private const val TAG_BITS = 128
    }

    /**
     * The generated key is saved in the Keystore under KEY_ALIAS, so later calls find it rather
     * than creating a new one.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed in, so the cipher generates one, which is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        // doFinal appends the 16-byte tag, so sealing "abc" gives 12 + 3 + 16 = 31 bytes before
        // Base64.
        val sealed = cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sealed, Base64.NO_WRAP)
    }

    /** Returns "" for data that cannot be decoded or decrypted. */
    fun decrypt(encrypted: String): String = try {
        val sealed = Base64.decode(encrypted, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV is read from the first IV_SIZE bytes of the decoded data.
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(TAG_BITS, sealed, 0, IV_SIZE)
        )
        // A wrong key, altered bytes or input shorter than the IV throws and yields "", which
        // cannot be told apart from an encrypted empty string.
        String(cipher.doFinal(sealed, IV_SIZE, sealed.size - IV_SIZE), Charsets.UTF_8)
    } catch (_: Exception) {
        ""
    }
}
