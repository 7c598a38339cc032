/*
 * Template for SMS events. Callers run process, which calls the subclass's handle once and records
 * its answer for later isHandled checks.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of the SMS events (event_sms_received, event_sms_sent, event_sms_delivered,
 * event_sms_failed), pushed by the server or fetched with cmd_get_sms. Each subclass writes its
 * change to the database in handle().
 */
public abstract class BaseSMSEvent {

    @SerializedName("event")
    private String event;

    /**
     * The server's id of this event (not of the message), used to acknowledge it.
     */
    @SerializedName("event_id")
    private int eventId;

    /**
     * Transient, so Gson neither reads nor writes it. It stays false until process has run.
     */
    private transient boolean handled;

    /**
     * Applies the event to the local database; true when something changed.
     */
    public abstract boolean handle();

    /**
     * Runs handle() and keeps its result.
     */
    public boolean process() {
        handled = handle();
        return handled;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * An event is valid when it names its event type.
     */
    public boolean isValid() {
        // An empty event name is as invalid as a missing one.
        return event != null && !event.isEmpty();
    }

    public String getEvent() {
        return event;
    }

    public int getEventId() {
        return eventId;
    }
}
