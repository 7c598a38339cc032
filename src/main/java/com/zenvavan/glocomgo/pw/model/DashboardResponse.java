/*
 * Holds the dashboard reply as Gson fills it from the JSON keys named in the annotations, on top
 * of the common fields of PwResponse. The three toggles (DND, call forwarding, caller-id blocking)
 * have setters and can be changed after parsing. The call figures and the registered devices are
 * read-only once parsed. Devices sit under ExtensionInfo as a list of RegisteredContact, one entry
 * per registration.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to cmd_get_dashboard_data: the user's DND, call forwarding and caller-id blocking states,
 * and the devices registered on the extension.
 */
public class DashboardResponse extends PwResponse {

    @SerializedName("dnd")
    private boolean dndEnabled;

    @SerializedName("call_forwarding")
    private boolean callForwardingEnabled;

    @SerializedName("call_forwarding_number")
    private String callForwardingNumber;

    @SerializedName("block_callerid")
    private boolean callerIdBlocked;

    /**
     * Starts as an empty ExtensionInfo, so when the reply leaves out extension_info,
     * getExtensionInfo().getContacts() gives an empty list instead of failing on null.
     */
    @SerializedName("extension_info")
    private ExtensionInfo extensionInfo = new ExtensionInfo();

    /**
     * The call figures arrive and stay as text, so callers parse them when they need numbers.
     */
    @SerializedName("total_calls")
    private String totalCalls;

    @SerializedName("answered_calls")
    private String answeredCalls;

    @SerializedName("talk_time")
    private String talkTime;

    @SerializedName("call_rating")
    private String callRating;

    @SerializedName("call_rating_visible")
    private boolean callRatingVisible;

    /** Today's calls, as the dashboard's call card shows them. */
    public String getTotalCalls() {
        return totalCalls;
    }

    public String getAnsweredCalls() {
        return answeredCalls;
    }

    /** Seconds. */
    public String getTalkTime() {
        return talkTime;
    }

    public String getCallRating() {
        return callRating;
    }

    public boolean isCallRatingVisible() {
        return callRatingVisible;
    }

    public boolean isDndEnabled() {
        return dndEnabled;
    }

    public void setDndEnabled(boolean dndEnabled) {
        this.dndEnabled = dndEnabled;
    }

    public boolean isCallForwardingEnabled() {
        return callForwardingEnabled;
    }

    /**
     * Reads the same field as isCallForwardingEnabled; the two getters always agree.
     */
    public boolean getCallForwardingEnabled() {
        return callForwardingEnabled;
    }

    public void setCallForwardingEnabled(boolean callForwardingEnabled) {
        this.callForwardingEnabled = callForwardingEnabled;
    }

    public String getCallForwardingNumber() {
        return callForwardingNumber;
    }

    public boolean isCallerIdBlocked() {
        return callerIdBlocked;
    }

    public void setCallerIdBlocked(boolean callerIdBlocked) {
        this.callerIdBlocked = callerIdBlocked;
    }

    public ExtensionInfo getExtensionInfo() {
        return extensionInfo;
    }

    /**
     * The extension's registrations ("contacts"), one per device.
     */
    public static class ExtensionInfo {
        /**
         * Defaults to an empty list for a reply that has no contacts key.
         */
        @SerializedName("contacts")
        private List<RegisteredContact> contacts = new ArrayList<>();

        public List<RegisteredContact> getContacts() {
            return contacts;
        }
    }

    public static class RegisteredContact {
        @SerializedName("user_agent")
        private String userAgent = "";

        /**
         * Address and port come together in one string, as the server sends them.
         */
        @SerializedName("ip_address")
        private String ipAddressAndPort = "";

        @SerializedName("country_iso_code")
        private String countryIsoCode = "";

        public String getUserAgent() {
            return userAgent;
        }

        public String getIpAddressAndPort() {
            return ipAddressAndPort;
        }

        public String getCountryIsoCode() {
            return countryIsoCode;
        }
    }

    @Override
    public String toString() {
        // Prints only the toggles and the forwarding number, followed by the superclass's own
        // text; the call figures and devices are left out.
        return "DashboardResponse{" +
                "dnd=" + dndEnabled +
                ", callForwarding=" + callForwardingEnabled +
                ", callForwardingNumber='" + callForwardingNumber + '\'' +
                ", callerIdBlocked=" + callerIdBlocked +
                ", " + super.toString() +
                '}';
    }
}
