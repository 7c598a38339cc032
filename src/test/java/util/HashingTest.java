/*
 * Checks Hashing.hash against the SHA-256 of "abc" and against digests worked out here with
 * MessageDigest for three more inputs.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

/** The device hash sent with feedback and reports: SHA-256 of the id, lower-case hex (App.getDeviceHash). */
public class HashingTest {

    @Test
    public void hashIsTheSha256OfTheUtf8TextInLowerCaseHex() throws Exception {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hashing.hash("abc"));
        // an empty id, a device id and non-ASCII text (digest bytes below 0x10 keep their leading zero digit)
        for (String id : new String[]{"", "3f2a6c1e-9b7d-4e0a-8c55-0d1e2f3a4b5c", "Zürich ☎"}) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            // The expected text is built without Hashing: BigInteger with signum 1 reads the 32
            // digest bytes as a non-negative number, and %064x writes it as 64 zero-padded
            // lower-case digits; the id serves as the failure message.
            assertEquals(id, String.format("%064x", new BigInteger(1, digest)), Hashing.hash(id));
        }
    }
}
