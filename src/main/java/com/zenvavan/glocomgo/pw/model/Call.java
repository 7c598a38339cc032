/*
 * Mutable Gson model of one call: Gson fills it from the server's call object, and the setters
 * allow it to be changed after parsing. uid is the only identifier, and three getters return it.
 * Recording is held as a three-way int and read as a boolean through isRecording.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * One active call on the PBX, as cmd_calls lists it and the call events (event_call_started,
 * event_call_connected, event_call_finished, event_call_updated) describe it. Keys keep the
 * server's spelling, including the camelCase "connectedName" and "connectedNum".
 */
public class Call {

    /**
     * getId, getUid and getCallId all return this one field.
     */
    @SerializedName("uid")
    private String uid;

    @SerializedName("sip_call_id")
    private String sipCallId;

    @SerializedName("cdr_uid")
    private String cdrUid;

    @SerializedName("number")
    private String number;

    /**
     * Key spelling must match the server exactly; a snake_case key here would leave the field
     * null.
     */
    @SerializedName("connectedName")
    private String connectedName;

    @SerializedName("connectedNum")
    private String connectedNum;

    /**
     * ctype, callrecord, pbx_user and state are ints, so each reads as 0 when absent.
     */
    @SerializedName("ctype")
    private int callType;

    @SerializedName("callrecord")
    private int callRecord;

    @SerializedName("pbx_user")
    private int pbxUser;

    @SerializedName("state")
    private int state;

    /**
     * 0 not recording, 1 recording, 2 paused.
     */
    @SerializedName("record_state")
    private int recordingState;

    /**
     * Set when the call is a conference room; its number.
     */
    @SerializedName("conf_number")
    private String conferenceNumber;

    public String getId() {
        return uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * Changing uid also changes what getId and getCallId return.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The server's call id, the same as the uid.
     */
    public String getCallId() {
        return uid;
    }

    public String getSipCallId() {
        return sipCallId;
    }

    public void setSipCallId(String sipCallId) {
        this.sipCallId = sipCallId;
    }

    public String getCdrUid() {
        return cdrUid;
    }

    public void setCdrUid(String cdrUid) {
        this.cdrUid = cdrUid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getConnectedName() {
        return connectedName;
    }

    public void setConnectedName(String connectedName) {
        this.connectedName = connectedName;
    }

    public String getConnectedNum() {
        return connectedNum;
    }

    public void setConnectedNum(String connectedNum) {
        this.connectedNum = connectedNum;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    public int getCallRecord() {
        return callRecord;
    }

    public void setCallRecord(int callRecord) {
        this.callRecord = callRecord;
    }

    public int getPbxUser() {
        return pbxUser;
    }

    public void setPbxUser(int pbxUser) {
        this.pbxUser = pbxUser;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getRecordingState() {
        return recordingState;
    }

    public void setRecordingState(int recordingState) {
        this.recordingState = recordingState;
    }

    /**
     * Only state 1 counts, so a paused call (2) reads as not recording.
     */
    public boolean isRecording() {
        return recordingState == 1;
    }

    /**
     * Recording on sets state 1, off sets 0.
     */
    public void setRecording(boolean recording) {
        // Turning recording off from paused also sets 0; setRecordingState must be used to store
        // 2.
        this.recordingState = recording ? 1 : 0;
    }

    public String getConferenceNumber() {
        return conferenceNumber;
    }

    public boolean isConference() {
        // An empty number counts as no conference, the same as null.
        return conferenceNumber != null && !conferenceNumber.isEmpty();
    }

    @Override
    public String toString() {
        // cdrUid, callRecord, pbxUser and conferenceNumber are left out of this text.
        return "Call{" +
                "uid='" + uid + '\'' +
                ", sipCallId='" + sipCallId + '\'' +
                ", number='" + number + '\'' +
                ", connectedNum='" + connectedNum + '\'' +
                ", connectedName='" + connectedName + '\'' +
                ", callType=" + callType +
                ", state=" + state +
                ", recordingState=" + recordingState +
                '}';
    }
}
