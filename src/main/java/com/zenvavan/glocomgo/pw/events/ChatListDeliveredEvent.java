/*
 * Gson target for a delivery receipt covering several messages of one session; getMsgIds returns
 * the deserialized list as it is, with no copy.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class ChatListDeliveredEvent {

    @SerializedName("msg_ids")
    private List<String> msgIds;

    @SerializedName("session_id")
    private String sessionId;

    public List<String> getMsgIds() {
        return msgIds;
    }

    @Override
    public String toString() {
        return "ChatListDeliveredEvent{" +
                "msg_id='" + msgIds + '\'' +
                ", session_id='" + sessionId + '\'' +
                '}';
    }
}
