// Stand-in for the native SIP stack's (org.pjsip) account status. The real stack is a native
// library that can't be had here.
package org.pjsip;

public class AccountInfo {

    private final int id;
    private final String uri;
    private final boolean onlineStatus;
    private final int statusCode;
    private final String statusText;
    private final int expires;

    public AccountInfo(int id, String uri, boolean onlineStatus, int statusCode, String statusText, int expires) {
        this.id = id;
        this.uri = uri;
        this.onlineStatus = onlineStatus;
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.expires = expires;
    }

    public int getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public boolean isOnlineStatus() {
        return onlineStatus;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }

    public int getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        return "AccountInfo{id=" + id + ", uri='" + uri + "', online=" + onlineStatus
                + ", status=" + statusCode + " " + statusText + ", expires=" + expires + '}';
    }
}
