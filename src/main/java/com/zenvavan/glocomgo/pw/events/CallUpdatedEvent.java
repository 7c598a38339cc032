/*
 * Gson-mapped call update that carries, besides the call fields, a conference id, event name,
 * incoming flag, time and type, and exposes them through read-only getters and a full toString
 * without building a Call model.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class CallUpdatedEvent {

  @SerializedName("callrecord") private int callRecord;
  @SerializedName("cdr_uid") private String cdrUid;
  @SerializedName("confid") private String confId;
  @SerializedName("connectedName") private String connectedName;
  @SerializedName("connectedNum") private String connectedNum;
  @SerializedName("ctype") private int callType;
  @SerializedName("event") private String eventName;
  /**
   * Parsed as an int but exposed only through toString, as are cdrUid, pbxUser, time and type.
   */
  @SerializedName("incoming") private int incoming;
  @SerializedName("number") private String number;
  @SerializedName("pbx_user") private int pbxUser;
  @SerializedName("sip_call_id") private String sipCallId;
  @SerializedName("state") private int state;
  /**
   * Stored exactly as parsed; this class does not rescale it.
   */
  @SerializedName("time") private long time;
  @SerializedName("type") private String type;
  @SerializedName("uid") private String uid;

  public int getCallRecord() {
    return callRecord;
  }

  public int getCallType() {
    return callType;
  }

  public String getConfId() {
    return confId;
  }

  public String getConnectedName() {
    return connectedName;
  }

  public String getConnectedNum() {
    return connectedNum;
  }

  public String getEventName() {
    return eventName;
  }

  public String getNumber() {
    return number;
  }

  public String getSipCallId() {
    return sipCallId;
  }

  public int getState() {
    return state;
  }

  public String getUid() {
    return uid;
  }

  @Override
  public String toString() {
    // Lists every field, including those without getters, so a log line shows the whole payload.
    return "CallUpdatedEvent{"
        + "callRecord="
        + callRecord
        + ", cdrUid='"
        + cdrUid
        + '\''
        + ", confId='"
        + confId
        + '\''
        + ", callType="
        + callType
        + ", eventName='"
        + eventName
        + '\''
        + ", incoming="
        + incoming
        + ", number='"
        + number
        + '\''
        + ", pbxUser="
        + pbxUser
        + ", sipCallId='"
        + sipCallId
        + '\''
        + ", state="
        + state
        + ", time="
        + time
        + ", type='"
        + type
        + '\''
        + ", uid='"
        + uid
        + '\''
        + ", connectedName='"
        + connectedName
        + '\''
        + ", connectedNum='"
        + connectedNum
        + '\''
        + '}';
  }
}
