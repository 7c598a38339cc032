/*
 * Gson-mapped call state update with the same call fields as CallRecordEvent minus event,
 * incoming, type and time; toCall builds a Call model from them and toString prints every field
 * for logs.
 */
package com.zenvavan.glocomgo.pw.events;

import com.zenvavan.glocomgo.pw.model.Call;
import com.google.gson.annotations.SerializedName;

public class CallStateEvent extends TypedEvent {

  @SerializedName("callrecord") private int callRecord;
  @SerializedName("cdr_uid") private String cdrUid;
  @SerializedName("connectedName") private String connectedName;
  @SerializedName("connectedNum") private String connectedNum;
  @SerializedName("ctype") private int callType;
  @SerializedName("number") private String number;
  @SerializedName("pbx_user") private int pbxUser;
  @SerializedName("state") private int state;
  @SerializedName("uid") private String uid;
  @SerializedName("sip_call_id") private String sipCallId;

  /**
   * Copies all ten parsed fields into a new Call, so each call gives an independent object. Keys
   * missing from the JSON leave ints at zero and strings null.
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

  @Override
  public String toString() {
    // Prints connectedNum under the label connectedNumber.
    return "CallStateEvent{"
        + "callRecord="
        + callRecord
        + ", cdrUid='"
        + cdrUid
        + '\''
        + ", connectedName='"
        + connectedName
        + '\''
        + ", connectedNumber='"
        + connectedNum
        + '\''
        + ", callType="
        + callType
        + ", number='"
        + number
        + '\''
        + ", pbxUser="
        + pbxUser
        + ", state="
        + state
        + ", uid='"
        + uid
        + '\''
        + ", sipCallId='"
        + sipCallId
        + '\''
        + '}';
  }
}
