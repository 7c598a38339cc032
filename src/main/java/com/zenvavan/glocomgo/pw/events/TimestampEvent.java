/*
 * Gson-mapped event carrying one timestamp.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public final class TimestampEvent extends TypedEvent {

  @SerializedName("timestamp") private long timestamp;

  /** @return timestamp */
  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Multiplies in place, so a second call scales again; e.g. 1700 becomes 1700000 after one call.
   */
  public final void convertSecondsToMillis() {
    timestamp = timestamp * (long)1000;
  }
}
