/*
 * Pairs a status code with a message, serialized under the same sc and sm keys that
 * ExtensionPresence uses. Equality and hashing cover both fields, with a null message handled by
 * Objects, so two statuses with the same code and null messages are equal.
 */
package com.zenvavan.glocomgo.pw.model;

import java.util.Objects;

import com.google.gson.annotations.SerializedName;

public class ExtensionPresenceCustomStatus {
    @SerializedName("sc")
    private int statusCode;
    @SerializedName("sm")
    private String statusMessage;

    public ExtensionPresenceCustomStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
    /**
     * The message is the only mutable field, and changing it changes hashCode, so an instance
     * should not be altered while it is stored in a hash-based collection.
     */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExtensionPresenceCustomStatus that = (ExtensionPresenceCustomStatus) o;
        return statusCode == that.statusCode &&
                Objects.equals(statusMessage, that.statusMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statusCode, statusMessage);
    }

    @Override
    public String toString() {
        return "ExtensionPresenceCustomStatus{" +
                "statusCode=" + statusCode +
                ", statusMessage='" + statusMessage + '\'' +
                '}';
    }
}
