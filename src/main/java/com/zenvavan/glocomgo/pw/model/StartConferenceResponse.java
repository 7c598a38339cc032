package com.zenvavan.glocomgo.pw.model;

/**
 * Result of cmd_start_conference, posted to the screens that start a conference. It carries only the common result fields of PwResponse.
 */
public class StartConferenceResponse extends PwResponse {
}
