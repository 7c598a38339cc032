/*
 * A mutable holder for one network type value that can be set, reset to -1 and read.
 */
package common;

import android.net.ConnectivityManager;

/**
 * The device's network changed: mobile, Wi-Fi, or none (-1).
 */
public class NetworkChangeEvent {
    /**
     * Holds ConnectivityManager.TYPE_MOBILE, TYPE_WIFI or -1; the no-argument constructor starts
     * it at -1.
     */
    private int networkType;

    public NetworkChangeEvent() {
        this(-1);
    }

    /** A type of -1 means there is no network. */
    public NetworkChangeEvent(int networkType) {
        this.networkType = networkType;
    }

    public void reset() {
        networkType = -1;
    }

    public void setMobile() {
        networkType = ConnectivityManager.TYPE_MOBILE;
    }

    public void setWifi() {
        networkType = ConnectivityManager.TYPE_WIFI;
    }

    public int getNetworkType() {
        return networkType;
    }
}
