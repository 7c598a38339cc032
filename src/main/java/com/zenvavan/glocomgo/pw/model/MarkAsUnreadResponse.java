package com.zenvavan.glocomgo.pw.model;

/**
 * Result of chat_action_mark_session_unread, posted to the chat list. It carries only the common result fields of PwResponse.
 */
public class MarkAsUnreadResponse extends PwResponse {
}
