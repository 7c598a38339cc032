package com.zenvavan.glocomgo.pw.events;

import java.util.List;

/** @noinspection unused*/
public class SessionsListEvent {

    public List<String> getSessions() {
        return sessions;
    }

    /**
     * No initializer, so this stays null unless set.
     */
    @wh.c_2("sessions")
    List<String> sessions;

}
