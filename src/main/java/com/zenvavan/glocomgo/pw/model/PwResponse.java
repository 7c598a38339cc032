/*
 * Models the JSON reply to a PW action as read by Gson: each field is filled from the key named in
 * its SerializedName annotation. isSuccess turns the numeric success code into a boolean.
 * Subclasses such as SysFeaturesResponse add their own keys on top of these.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

public class PwResponse {
    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("message")
    private String errorMessage;
    @SerializedName("actionid")
    private String actionId;
    @SerializedName("success")
    private int successCode;
    @SerializedName("action")
    private String action;

    public String getAction() {
        return action;
    }

    public String getActionId() {
        return actionId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getSuccessCode() {
        return successCode;
    }

    /**
     * Only a code of exactly 1 counts as success. A 0, a 2, or a missing success key, which leaves
     * the int at its default 0, all give false.
     */
    public boolean isSuccess() {
        return successCode == 1;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setSuccessCode(int successCode) {
        this.successCode = successCode;
    }

    @Override
    public String toString() {
        return "PwResponse{" +
                "errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                ", actionId='" + actionId + '\'' +
                ", success=" + successCode +
                ", action='" + action + '\'' +
                '}';
    }
}
