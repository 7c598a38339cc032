/*
 * Holds the server's reply to a login, adding account, version and tenant details to the
 * PwResponse fields. Gson fills the fields from snake_case keys, and callers read them through
 * getters. The editions, license and pin values have no getter and appear only in toString.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends PwResponse {

    @SerializedName("editions")
    private String editions;

    @SerializedName("chat_user_id")
    private String chatUserId;

    @SerializedName("extension")
    private String extension;

    @SerializedName("license")
    private String license;

    @SerializedName("pbxware_version")
    private String pbxwareVersion;

    @SerializedName("pin")
    private String pinCode;

    /**
     * Parsed as a double, so a value such as 1.5 keeps its fraction.
     */
    @SerializedName("protocol_version")
    private double protocolVersion;

    @SerializedName("secret")
    private String secret;

    /**
     * Initialized to an empty string before deserialization assigns it.
     */
    @SerializedName("tenant_code")
    private String tenantCode = "";

    @SerializedName("display_message_text")
    private String displayMessageText;

    /**
     * Numeric code paired with displayMessageText; nothing in this class interprets it.
     */
    @SerializedName("display_message_code")
    private int displayMessageCode;

    public String getChatUserId() {
        return chatUserId;
    }

    public int getDisplayMessageCode() {
        return displayMessageCode;
    }

    public String getDisplayMessageText() {
        return displayMessageText;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Converts a missing version to an empty string, so callers can compare or display it without
     * a null check.
     */
    public String getPbxwareVersion() {
        return pbxwareVersion == null ? "" : pbxwareVersion;
    }

    public double getProtocolVersion() {
        return protocolVersion;
    }

    public String getSecret() {
        return secret;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    @Override
    public String toString() {
        return "LoginResponse{" +
                "editions='" + editions + '\'' +
                ", chatUserId='" + chatUserId + '\'' +
                ", extension='" + extension + '\'' +
                ", license='" + license + '\'' +
                ", pbxwareVersion='" + pbxwareVersion + '\'' +
                ", pin='" + pinCode + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", secret='" + secret + '\'' +
                ", tenantCode='" + tenantCode + '\'' +
                ", displayMessageText='" + displayMessageText + '\'' +
                ", displayMessageCode=" + displayMessageCode +
                '}';
    }
}
