/*
 * Hashes text with SHA-256 and writes the 32 digest bytes as 64 lower-case hex digits.
 */
package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hashes of identifiers that must not leave the device in clear (the device id).
 */
public final class Hashing {

    private Hashing() {
    }

    /** The SHA-256 of the UTF-8 text, as lower-case hex. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xf undoes sign extension: byte 0xA3 is -93 in Java, yet it gives
                // the nibbles 10 and 3, written "a3".
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this path is not expected; a null
            // text fails earlier with NullPointerException.
            throw new IllegalStateException(e);
        }
    }
}
