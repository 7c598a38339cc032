/*
 * Chat record type sharing PayloadEntity's Gson-mapped id and payload fields.
 */
package app.model;

public final class ChatEntity extends PayloadEntity {}
