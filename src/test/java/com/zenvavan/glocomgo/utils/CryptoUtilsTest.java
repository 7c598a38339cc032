/*
 * Checks CryptoUtils against the JDK's own RSA, X.509 and AES classes. The first test generates a
 * key pair, waits for the asynchronous callback while idling the main looper, and then checks that
 * the stored private key matches the one handed back and pairs with the public key. The second
 * test encrypts a payload with the JDK and expects CryptoUtils.decrypt to return it with the right
 * key and to throw with another one.
 */
package com.zenvavan.glocomgo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The key pair made before the first sign-in (LoginFragment) and read back at start-up (App), and the decryption of
 * push payloads (MyFirebaseMessagingService), checked against the JDK's own RSA and AES.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CryptoUtilsTest {

    @Test
    public void keyPairIsMadeStoredAndReadBackAtStartUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is stored before generation. That makes the later readPrivateKey a check that
        // generateKeyPair stored the key.
        assertNull("no key yet", CryptoUtils.readPrivateKey(context));
        // Slot 0 holds the public key text or the error, and slot 1 holds the private key. Either
        // callback ends the wait below.
        Object[] made = new Object[2];
        CryptoUtils.generateKeyPair(context, new CryptoUtils.Callback() {
            @Override
            public void onKeysGenerated(String publicKey, PrivateKey privateKey) {
                made[0] = publicKey;
                made[1] = privateKey;
            }

            @Override
            public void onError(Throwable e) {
                made[0] = e;
            }
        });
        // Idles the main looper and polls for up to 20 s, since the callback comes back after the
        // work is done elsewhere.
        long deadline = System.currentTimeMillis() + 20_000;
        while (made[0] == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertNotNull("no keys handed back", made[0]);
        // If made[0] holds a Throwable, this cast fails with ClassCastException instead of an
        // assertion message.
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode((String) made[0])));
        assertEquals(2048, publicKey.getModulus().bitLength());
        RSAPrivateKey stored = (RSAPrivateKey) CryptoUtils.readPrivateKey(context);
        assertArrayEquals(((PrivateKey) made[1]).getEncoded(), stored.getEncoded());
        // Equal moduli show that the stored private key and the returned public key belong to the
        // same RSA pair.
        assertEquals("the two halves of one pair", publicKey.getModulus(), stored.getModulus());
    }

    @Test
    public void pushPayloadIsDecryptedWithTheAccountsPushKeyOnly() throws Exception {
        // 32 ASCII bytes make an AES-256 key, and the IV is the 16 bytes that CBC needs.
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        // The payload includes "ë" to check that the decrypted bytes are read back as UTF-8.
        String json = "{\"what\":\"call\",\"from\":\"Bob <1002>\",\"name\":\"Zoë\"}";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String data = Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
        String ivText = Base64.getEncoder().encodeToString(iv);

        // decrypt takes the IV, the ciphertext and the key, all Base64 encoded, in that order.
        assertEquals(json, CryptoUtils.decrypt(ivText, data, Base64.getEncoder().encodeToString(key)));
        byte[] otherKey = "abcdef0123456789abcdef0123456789".getBytes(StandardCharsets.US_ASCII);
        // With another key, the last block's padding fails to check, so the JDK throws
        // BadPaddingException, a GeneralSecurityException.
        assertThrows(GeneralSecurityException.class,
                () -> CryptoUtils.decrypt(ivText, data, Base64.getEncoder().encodeToString(otherKey)));
    }
}
