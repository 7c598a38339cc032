/*
 * Gson-mapped event wrapping one Recent call record, which releaseCall hands to
 * Recent.resolveDetails.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;
import app.chat.Recent;

public final class CallEvent extends TypedEvent {

  @SerializedName("call") private Recent call;

  /** @return Call details */
  public final Recent getCall() {
    return call;
  }

  public final void releaseCall() {
    Recent.resolveDetails(call);
  }
}
