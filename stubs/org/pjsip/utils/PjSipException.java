// Stand-in for the native SIP stack's (org.pjsip) exception type. The real stack is a native
// library that can't be had here; this plain Java copy carries the status of a failed operation.
package org.pjsip.utils;

public class PjSipException extends Exception {

    private final int status;

    public PjSipException(String message) {
        this(message, -1);
    }

    public PjSipException(String message, int status) {
        super(message);
        this.status = status;
    }

    public PjSipException(int status, String message) {
        this(message, status);
    }

    /** The status code of the failed operation, -1 when there is none. */
    public int getCode() {
        return status;
    }
}
