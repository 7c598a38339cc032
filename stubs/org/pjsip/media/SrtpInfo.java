// Stand-in for the native SIP stack's (org.pjsip) SRTP status of a call. The real stack is a
// native library that can't be had here; the stand-in reports what the call's account asked for.
package org.pjsip.media;

public class SrtpInfo {

    private final boolean active;
    private final String cryptoSuite;

    public SrtpInfo(boolean active, String cryptoSuite) {
        this.active = active;
        this.cryptoSuite = cryptoSuite;
    }

    public boolean isActive() {
        return active;
    }

    public String getCryptoSuite() {
        return cryptoSuite;
    }

    @Override
    public String toString() {
        return "SrtpInfo{active=" + active + ", cryptoSuite='" + cryptoSuite + "'}";
    }
}
