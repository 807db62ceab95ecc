/*
 * Remote event that passes its whole JSON body to Me.updateContacts. A JSONException there is
 * logged and swallowed, so execute returns normally and EventReceiver still records the event's
 * time.
 */
package com.obletec.howler.event;

import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteContactUpdateEvent extends RemoteEvent {

    private final Me me;

    public RemoteContactUpdateEvent(JSONObject jsonObject, Me me) {
        super(jsonObject);
        this.me = me;
    }

    @Override
    public void execute() {
        try {
            me.updateContacts(getJsonObject());
        } catch (JSONException e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Error when executing", e);
        }
    }

}
