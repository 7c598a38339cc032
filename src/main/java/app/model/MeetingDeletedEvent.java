package app.model;

/**
 * Adds nothing to PayloadEntity; only the type marks a deleted meeting.
 */
public final class MeetingDeletedEvent extends PayloadEntity {}
