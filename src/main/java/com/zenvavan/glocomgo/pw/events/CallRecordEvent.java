/*
 * Gson-mapped call record notification whose JSON keys fill private fields; toCall turns the
 * parsed data into a Call model for the rest of the app.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

public class CallRecordEvent {

  @SerializedName("event") private String event;
  @SerializedName("callrecord") private int callRecord;
  @SerializedName("cdr_uid") private String cdrUid;
  @SerializedName("connectedNum") private String connectedNum;
  @SerializedName("connectedName") private String connectedName;
  @SerializedName("ctype") private int callType;
  @SerializedName("number") private String number;
  @SerializedName("pbx_user") private int pbxUser;
  @SerializedName("state") private int state;
  @SerializedName("uid") private String uid;
  @SerializedName("sip_call_id") private String sipCallId;
  @SerializedName("incoming") private int incoming;
  @SerializedName("type") private String type;
  @SerializedName("time") private long time;

  /** @return event name */
  public String getEvent() {
    return event;
  }

  /** @return SIP call ID */
  public String getSipCallId() {
    return sipCallId;
  }

  /** @return call UID */
  public String getUid() {
    return uid;
  }

  /**
   * Builds a fresh Call from ten parsed fields: callRecord, callType, cdrUid, connected name and
   * number, number, pbxUser, state, sipCallId and uid. The event, incoming, type and time values
   * stay only on this event.
   */
  public Call toCall() {
    Call call = new Call();

    call.setCallRecord(callRecord);
    call.setCallType(callType);
    call.setCdrUid(cdrUid);
    call.setConnectedName(connectedName);
    call.setConnectedNum(connectedNum);
    call.setNumber(number);
    call.setPbxUser(pbxUser);
    call.setState(state);
    call.setSipCallId(sipCallId);
    call.setUid(uid);

    return call;
  }
}
