/*
 * Gson-mapped event that carries the sender in from and a new avatar file name in file_name, read
 * through two getters; toString labels them fromExtension and newAvatar.
 */
package com.zenvavan.glocomgo.pw.events;

import com.google.gson.annotations.SerializedName;

public class AvatarChangeEvent extends TypedEvent {

  @SerializedName("from") private String from;
  @SerializedName("file_name") private String fileName;

  /** @return Get the extension */
  public String getFrom() {
    return from;
  }

  /** @return extension avatar */
  public String getFileName() {
    return fileName;
  }

  @Override
  public String toString() {
    return "AvatarChangeEvent [fromExtension=" + from + ", newAvatar=" + fileName + "]";
  }
}
