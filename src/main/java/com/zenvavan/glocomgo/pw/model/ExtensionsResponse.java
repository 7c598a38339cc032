/*
 * Carries the extension list returned by the server, together with archived extensions and
 * checksum data, on top of the common PwResponse fields.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.List;

import com.google.gson.annotations.SerializedName;

import app.chat.Extension;

public class ExtensionsResponse extends PwResponse {

    @SerializedName("extensions")
    private List<Extension> extensions;

    @SerializedName("archived")
    private List<Extension> archived;

    /**
     * Initialized to an empty string, and checksumResult to 0, before any deserialized value is
     * assigned.
     */
    @SerializedName("checksum")
    private String checksum = "";

    @SerializedName("checksum_result")
    private int checksumResult = 0;

    public List<Extension> getArchived() {
        return archived;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getChecksumResult() {
        return checksumResult;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }
}
