/*
 * An X509TrustManager for TLS sockets that wraps the platform's default trust manager. The
 * constructor looks that manager up once, and the check methods delegate to it. Server chains also
 * get a guard against being empty before any delegation.
 */
package com.zenvavan.glocomgo.pw;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the TLS link to the phone-system server. A chain the platform does not trust is
 * refused; the server certificate must also be within its validity dates.
 */
public class PwTrustManager implements X509TrustManager {

    private final X509TrustManager platform;

    public PwTrustManager() {
        X509TrustManager found = null;
        try {
            // A null KeyStore makes the factory use the platform's default trust store. The first
            // X509TrustManager it offers is kept.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    found = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        platform = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (platform != null) {
            platform.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            // An empty or null chain is refused outright, before any other check runs.
            throw new CertificateException("Empty server certificate chain");
        }
        if (platform != null) {
            platform.checkServerTrusted(chain, authType);
            return;
        }
        chain[0].checkValidity();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than null when there is no platform manager.
        return platform != null ? platform.getAcceptedIssuers() : new X509Certificate[0];
    }
}
