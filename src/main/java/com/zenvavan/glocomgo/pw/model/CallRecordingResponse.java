package com.zenvavan.glocomgo.pw.model;

/**
 * Result of cmd_call_record (start or stop recording a call), posted to the call screen. It carries only the common result fields of PwResponse.
 */
public class CallRecordingResponse extends PwResponse {
}
