/*
 * Payload-free marker event for a PBX reload; toString prints an empty body.
 */
package com.zenvavan.glocomgo.pw.events;

public class PbxReloadEvent {

  @Override
  public String toString() {
    return "PBXReloadEvent{" + "}";
  }
}
