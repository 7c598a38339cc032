package app.crypto

import java.io.IOException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.security.cert.CertificateException

/**
 * KeyStoreDecryptor, loads the keystore key of an alias and decrypts cipher text with its iv.
 * This should be used when a credential needs to be accessed.
 */

class KeyStoreDecryptor @Throws(
    CertificateException::class,
    NoSuchAlgorithmException::class,
    KeyStoreException::class,
    IOException::class
) constructor() {
    private var keyStore: KeyStore? = null

    init {
        initKeyStore()
    }

    @Throws(NoSuchAlgorithmException::class, UnrecoverableEntryException::class, KeyStoreException::class)
    private fun loadSecretKey(alias: String): SecretKey {
        // getEntry gives null for an unknown alias, so the cast throws and decrypt fails instead
        // of returning.
        return (keyStore!!.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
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
        // AndroidKeyStore must be loaded with a null parameter before any entry can be read.
        keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore?.load(null)
    }

    /**
     * Decrypt a token with provided alias.
     *
     * @param cipherText The 'secret'.
     * @return A plain text version of the encrypted token.
     */
    @Throws(
        UnrecoverableEntryException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        NoSuchPaddingException::class,
        InvalidKeyException::class,
        IOException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        InvalidAlgorithmParameterException::class
    )
    fun decrypt(alias: String, cipherText: ByteArray, iv: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag matches the GCM default the encryptor gets without a spec. The IV must
        // be the one stored with this cipher text.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, loadSecretKey(alias), spec)
        // doFinal also checks the tag, so a wrong key, a wrong IV or altered cipher text throws
        // instead of returning garbage.
        return String(
            cipher.doFinal(cipherText),
            Charset.forName("UTF-8")
        )
    }
}
