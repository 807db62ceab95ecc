package com.obletec.howler.event;

import java.util.Date;

/**
 * All events extend this class. It includes a {@link #date}
 * property which contains the time of the occurrence of
 * this event.
 */
public abstract class Event {

    protected Date date;

    /**
     * The date defaults to construction time; RemoteEvent replaces it with the event_time from the
     * server.
     */
    protected Event() {
        this.date = new Date();
    }

    public Date getDate() {
        return date;
    }

}
