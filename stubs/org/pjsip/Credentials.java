// Stand-in for the native SIP stack's (org.pjsip) digest credentials. The real stack is a native
// library that can't be had here.
package org.pjsip;

public class Credentials {

    private String username;
    private String data;
    private String realm = "*";
    private String scheme = "digest";

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getRealm() {
        return realm;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getScheme() {
        return scheme;
    }

    @Override
    public String toString() {
        // The secret is never printed.
        return "Credentials{username='" + username + "', realm='" + realm + "', scheme='" + scheme + "'}";
    }
}
