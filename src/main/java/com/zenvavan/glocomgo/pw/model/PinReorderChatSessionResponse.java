package com.zenvavan.glocomgo.pw.model;

/**
 * Result of chat_action_reorder_pinned_sessions, posted to the reorder dialog. It carries only the common result fields of PwResponse.
 */
public class PinReorderChatSessionResponse extends PwResponse {
}
