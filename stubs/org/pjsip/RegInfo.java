// Stand-in for the native SIP stack's (org.pjsip) registration callback data. The real stack is a
// native library that can't be had here.
package org.pjsip;

public class RegInfo {

    private final CbParam cbParam;

    public RegInfo(int code, String reason, int expiration) {
        this.cbParam = new CbParam(code, reason, expiration);
    }

    public CbParam getCbParam() {
        return cbParam;
    }

    @Override
    public String toString() {
        return "RegInfo{" + cbParam + '}';
    }

    /** The result of one REGISTER transaction. */
    public static class CbParam {
        private final int code;
        private final String reason;
        private final int expiration;

        public CbParam(int code, String reason, int expiration) {
            this.code = code;
            this.reason = reason;
            this.expiration = expiration;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }

        public int getExpiration() {
            return expiration;
        }

        @Override
        public String toString() {
            return "code=" + code + ", reason='" + reason + "', expiration=" + expiration;
        }
    }
}
