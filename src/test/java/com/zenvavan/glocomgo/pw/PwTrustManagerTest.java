/*
 * Checks that PwTrustManager refuses a chain made of a single self-signed certificate whose
 * validity covers the present, so the refusal can only come from the missing trusted issuer, not
 * from expiry. Plain JUnit, with no Android runtime.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The trust that PwConnection puts on the TLS link to the phone-system server. */
public class PwTrustManagerTest {

    /** Made by its own key for "pbx.example", valid until 2126: no authority vouches for it. */
    private static final String SELF_SIGNED = ""
            + "-----BEGIN CERTIFICATE-----\n"
            + "MIIBgjCCASmgAwIBAgIUfUyGiyHmQR5MxpHH+5UGpnbbQEswCgYIKoZIzj0EAwIw\n"
            + "FjEUMBIGA1UEAwwLcGJ4LmV4YW1wbGUwIBcNMjYxMjE2MDE1MDQ5WhgPMjEyNjEx\n"
            + "MjIwMTUwNDlaMBYxFDASBgNVBAMMC3BieC5leGFtcGxlMFkwEwYHKoZIzj0CAQYI\n"
            + "KoZIzj0DAQcDQgAEA4c9Q63tzHt7bDalxWsGaPX0ifV9bCJxIGXzKGI44NFyf3rL\n"
            + "S8KpN+gFO8bOjFKFj7rsRdujjzAyGtBdz7UF66NTMFEwHQYDVR0OBBYEFFpmU4Wn\n"
            + "JaoPlVTLzq+W8ANdxkYvMB8GA1UdIwQYMBaAFFpmU4WnJaoPlVTLzq+W8ANdxkYv\n"
            + "MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIfa3fLYPNbVuyvZ2f3\n"
            + "9/C7hQM52XarEYdGbcuxX6vcpAIhAPhg3XzLOYwtgx97JoSCrCokGmzmWJ60hePx\n"
            + "mIB6ieFF\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void aServerCertificateThatNoTrustedAuthoritySignedIsRefusedThoughItsDatesAreCurrent() throws Exception {
        // The JDK's X.509 factory parses the PEM text; ASCII is enough because PEM is Base64
        // between header lines.
        X509Certificate own = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)));
        // A chain holding only this certificate, with the auth type that TLS passes for an ECDSA
        // key exchange; any CertificateException subtype satisfies the check.
        assertThrows(CertificateException.class,
                () -> new PwTrustManager().checkServerTrusted(new X509Certificate[]{own}, "ECDHE_ECDSA"));
    }
}
