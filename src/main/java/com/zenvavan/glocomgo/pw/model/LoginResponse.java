package com.zenvavan.glocomgo.pw.model;

import wh.c_2;

/**
 * tenantCode starts as an empty string. The other string fields have no default and may be null.
 * editions, license and pinCode have no getters and are only read by toString.
 */
public class LoginResponse extends PwResponse {

    @c_2("editions")
    private String editions;

    @c_2("chat_user_id")
    private String chatUserId;

    @c_2("extension")
    private String extension;

    @c_2("license")
    private String license;

    @c_2("pbxware_version")
    private String pbxwareVersion;

    @c_2("pin")
    private String pinCode;

    @c_2("protocol_version")
    private double protocolVersion;

    @c_2("secret")
    private String secret;

    @c_2("tenant_code")
    private String tenantCode = "";

    @c_2("display_message_text")
    private String displayMessageText;

    @c_2("display_message_code")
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

    public String getPbxwareVersion() {
        // Never returns null; a missing version becomes an empty string.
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
