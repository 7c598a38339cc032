/*
 * Encrypts strings with an AES-GCM key kept in the Android Keystore under an alias given by the
 * caller, and creates the key on first use. The constructor loads the keystore. encrypt then
 * fetches or generates the key, lets the cipher choose a fresh IV, and leaves the IV and the
 * cipher text in properties for the caller to read. Each call overwrites both properties, so they
 * always reflect the most recent encrypt. The key's GCM mode with no padding matches the
 * "AES/GCM/NoPadding" transformation used by KeyStoreDecryptor.
 */
package app.crypto

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.security.cert.CertificateException

class KeyStoreEncryptor @Throws(
    CertificateException::class,
    NoSuchAlgorithmException::class,
    KeyStoreException::class,
    IOException::class
) constructor() {
    private lateinit var mKeyStore: KeyStore
    /**
     * Null until the first encrypt completes, then replaced by each later call.
     */
    var cipherText: ByteArray? = null
        private set
    /**
     * Chosen by the cipher during init; it must be stored with cipherText, because decryption
     * needs the same IV.
     */
    var iv: ByteArray? = null
        private set

    init {
       initKeyStore()
    }

    @Throws(
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * On M and above, returns the stored key if the alias exists, otherwise generates one limited
     * to encrypt and decrypt with GCM and no padding. Below M, keyGenerator stays null and null is
     * returned.
     */
    private fun getOrCreateKey(alias: String): SecretKey? {
        var keyGenerator: KeyGenerator? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The generator is obtained before the alias check, even when the stored key is what
            // gets returned.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            if (mKeyStore.containsAlias(alias)) {
                val secretKeyEntry = mKeyStore.getEntry(alias, null) as KeyStore.SecretKeyEntry
                return secretKeyEntry.secretKey
            }
            keyGenerator.init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            )
        }
        // Generating through the "AndroidKeyStore" provider stores the key under the alias, so the
        // next call finds it with containsAlias.
        return keyGenerator?.generateKey()
    }

    /**
     * Initialize the KeyStore.
     */
    @Throws(
        KeyStoreException::class,
        CertificateException::class,
        NoSuchAlgorithmException::class,
        IOException::class
    )
    private fun initKeyStore() {
        mKeyStore = KeyStore.getInstance("AndroidKeyStore")
        // The Android keystore is loaded with no stream or password, and it must be loaded before
        // containsAlias or getEntry is called.
        mKeyStore.load(null)
    }

    /**
     * Encrypt a token.
     *
     * @param textToEncrypt The token to encrypt.
     * @return Encrypted token copy.
     */
    @Throws(
        UnrecoverableEntryException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IOException::class,
        InvalidAlgorithmParameterException::class,
        SignatureException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class
    )
    fun encrypt(alias: String, textToEncrypt: String): ByteArray? {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates a random one for each encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(alias))
        iv = cipher.iv
        // doFinal appends the GCM authentication tag to the output, and KeyStoreDecryptor verifies
        // it with a 128-bit tag length.
        cipherText = cipher.doFinal(textToEncrypt.toByteArray(Charset.forName("UTF-8")))
        return cipherText
    }
}
