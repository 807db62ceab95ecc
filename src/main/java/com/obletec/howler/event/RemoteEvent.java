package com.obletec.howler.event;

import java.util.Date;

import org.json.JSONObject;

/**
 * Any remote events extend this class.
 * It is basically created from a json object; its date
 * is taken from the "event_time" field.
 */
public abstract class RemoteEvent extends Event {

    private final JSONObject jsonObject;

    protected JSONObject getJsonObject() {
        return this.jsonObject;
    }

    public RemoteEvent(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        // optLong yields 0 when event_time is absent or not a number, which gives the epoch as the
        // event date.
        this.date = new Date(jsonObject.optLong("event_time"));
    }

    public abstract void execute();
}
