package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user's key pair and the decryption of push payloads.
 * <ul>
 * <li>The key pair is RSA 2048. The public key goes to the server as Base64 of its X.509 encoding; the private key
 * stays in the app's files ("private.key", its PKCS#8 bytes) and is read back at start-up.</li>
 * <li>A push payload is AES/CBC/PKCS5Padding under the account's push key (Base64 of the AES key): "key" is the
 * Base64 IV, "data" the Base64 cipher text of the UTF-8 JSON.</li>
 * </ul>
 */
public final class CryptoUtils {

    private static final String PRIVATE_KEY_FILE = "private.key";

    public interface Callback {
        void onKeysGenerated(String publicKey, PrivateKey privateKey);

        void onError(Throwable e);
    }

    private CryptoUtils() {
    }

    /**
     * Makes a new key pair off the main thread, stores the private key and hands both keys to the callback on the
     * main thread.
     */
    public static void generateKeyPair(Context context, Callback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                writePrivateKey(appContext, pair.getPrivate());
                String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
                main.post(() -> callback.onKeysGenerated(publicKey, pair.getPrivate()));
            } catch (GeneralSecurityException | IOException e) {
                main.post(() -> callback.onError(e));
            }
        });
    }

    private static void writePrivateKey(Context context, PrivateKey key) throws IOException {
        File file = new File(context.getFilesDir(), PRIVATE_KEY_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(key.getEncoded());
        }
    }

    /** The stored private key, or null when none has been made yet. */
    public static PrivateKey readPrivateKey(Context context)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ClassNotFoundException {
        File file = new File(context.getFilesDir(), PRIVATE_KEY_FILE);
        if (!file.exists()) {
            return null;
        }
        byte[] encoded;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            encoded = (byte[]) in.readObject();
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /** Decrypts a push payload (see the class comment). */
    public static String decrypt(String iv, String data, String pushKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(Base64.decode(pushKey, Base64.DEFAULT), "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
