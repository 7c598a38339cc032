/*
 * Keeps an email and a password in the profile returned by App.getInstance(). On API 23 (M) and
 * above, it encrypts them with one Android Keystore AES key under the alias
 * "ALIAS_EMAIL_PASSWORD"; below that level it keeps them as plain text. A set call encrypts
 * through KeyStoreEncryptor, Base64-encodes the cipher text and the IV, writes both into the
 * matching profile fields, and calls save(). A get call loads those fields, first encrypting any
 * value that has text but no IV, then decodes the fields and decrypts them through
 * KeyStoreDecryptor. Exceptions in the crypto helpers are printed and become null or empty values
 * rather than being thrown.
 */
package app.crypto

import android.os.Build
import android.text.TextUtils
import android.util.Base64
import com.zenvavan.glocomgo.App

object CredentialVault {

    /**
     * Stays null if construction throws; encryptValue's safe calls then give Pair(null, null), so
     * setters store nothing.
     */
    private var encryptor: KeyStoreEncryptor? = null
    private var decryptor: KeyStoreDecryptor? = null

    /**
     * Each helper is built in its own try block, so a failing encryptor does not stop the
     * decryptor from being created.
     */
    init {
        try {
            encryptor = KeyStoreEncryptor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            decryptor = KeyStoreDecryptor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setEmail(email: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null cipher text or IV means encryption failed or was unavailable; the stored
            // profile value is then left unchanged.
            val (cipherText, iv) = encryptValue(email)
            if (cipherText != null && iv != null) {
                saveEncrypted("email", cipherText, iv)
            }
        } else {
            // Below M the value is saved as given, and no IV field is written.
            App.getInstance().profile.email = email
            App.getInstance().profile.save()
        }
    }

    fun setPassword(password: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val (cipherText, iv) = encryptValue(password)
            if (cipherText != null && iv != null) {
                saveEncrypted("password", cipherText, iv)
            }
        } else {
            App.getInstance().profile.password = password
            App.getInstance().profile.save()
        }
    }

    fun getEmail(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val (cipherText, iv) = loadEncrypted("email")
            // An unset field decodes to empty arrays rather than null, so the emptiness check
            // below is what usually returns "" for a missing email.
            if (cipherText == null || iv == null) {
                return ""
            }
            if (cipherText.isNotEmpty() && iv.isNotEmpty()) {
                // decryptValue gives "" on an exception and null when no decryptor exists; both
                // become "".
                return decryptValue(cipherText, iv) ?: ""
            }
            return ""
        } else {
            return App.getInstance().profile.email
        }
    }

    fun getPassword(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val (cipherText, iv) = loadEncrypted("password")
            if (cipherText == null || iv == null) {
                return ""
            }
            if (cipherText.isNotEmpty() && iv.isNotEmpty()) {
                return decryptValue(cipherText, iv) ?: ""
            }
            return ""
        } else {
            return App.getInstance().profile.password
        }
    }

    private fun encryptValue(value: String): Pair<ByteArray?, ByteArray?> {
        return try {
            // encrypt leaves its results on the encryptor instance, so the pair reads them back
            // from its properties. If encryptor is null, both entries are null.
            encryptor?.encrypt("ALIAS_EMAIL_PASSWORD", value)
            Pair(encryptor?.cipherText, encryptor?.iv)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(null, null)
        }
    }

    private fun decryptValue(cipherText: ByteArray, iv: ByteArray): String? {
        return try {
            // Uses the same alias as encryptValue, so both fields decrypt with the key made on
            // first encryption.
            decryptor?.decrypt("ALIAS_EMAIL_PASSWORD", cipherText, iv)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun saveEncrypted(key: String, cipherText: ByteArray, iv: ByteArray) {
        try {
            // loadEncrypted decodes with the same Base64.DEFAULT flag, so the stored text decodes
            // back to the same bytes.
            val encodedCipherText = Base64.encodeToString(cipherText, Base64.DEFAULT)
            val encodedIv = Base64.encodeToString(iv, Base64.DEFAULT)

            // Keys other than "email" and "password" write no field, but save() is still called.
            when (key) {
                "email" -> {
                    App.getInstance().profile.email = encodedCipherText
                    App.getInstance().profile.emailIv = encodedIv
                }
                "password" -> {
                    App.getInstance().profile.password = encodedCipherText
                    App.getInstance().profile.passwordIv = encodedIv
                }
            }
            App.getInstance().profile.save()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadEncrypted(key: String): Pair<ByteArray?, ByteArray?> {
        return try {
            when (key) {
                "email" -> {
                    val emailPlain = App.getInstance().profile.email
                    val ivPlain = App.getInstance().profile.emailIv
                    // A plain-text value left by a pre-M store has an empty IV, so it is encrypted
                    // and saved here. The re-reads on the next lines therefore see Base64 cipher
                    // text rather than the old text.
                    migrateToKeyStore(key, emailPlain, ivPlain)
                    val encodedCipherText = App.getInstance().profile.email
                    val encodedIv = App.getInstance().profile.emailIv
                    val cipherText = Base64.decode(encodedCipherText, Base64.DEFAULT)
                    val iv = Base64.decode(encodedIv, Base64.DEFAULT)
                    Pair(cipherText, iv)
                }
                "password" -> {
                    val passwordPlain = App.getInstance().profile.password
                    val ivPlain = App.getInstance().profile.passwordIv
                    migrateToKeyStore(key, passwordPlain, ivPlain)
                    val encodedCipherText = App.getInstance().profile.password
                    val encodedIv = App.getInstance().profile.passwordIv
                    val cipherText = Base64.decode(encodedCipherText, Base64.DEFAULT)
                    val iv = Base64.decode(encodedIv, Base64.DEFAULT)
                    Pair(cipherText, iv)
                }
                else -> Pair(byteArrayOf(), byteArrayOf())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Stored text that is not valid Base64 ends up here as empty arrays, which the getters
            // treat as no value.
            Pair(byteArrayOf(), byteArrayOf())
        }
    }

    // A value stored without an IV is still plain text: encrypt it and store the result.
    private fun migrateToKeyStore(key: String, plainText: String, iv: String) {
        // A value that is already encrypted has a non-empty IV and is skipped. An empty value with
        // no IV is also left alone.
        if (TextUtils.isEmpty(iv) && !TextUtils.isEmpty(plainText)) {
            val (cipherText, newIv) = encryptValue(plainText)
            saveEncrypted(key, cipherText!!, newIv!!)
        }
    }
}
