/*
 * Gson-mapped event carrying one count, read from the JSON key count.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public final class MessageCountEvent extends TypedEvent {

  @SerializedName("count") private int count;

  public final int getCount() {
    return count;
  }
}
