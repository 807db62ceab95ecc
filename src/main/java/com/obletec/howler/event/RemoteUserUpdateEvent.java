package com.obletec.howler.event;

import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote event carrying a changed user profile, which is
 * inserted or updated from the "user" field of the event body.
 */
public class RemoteUserUpdateEvent extends RemoteEvent {

    private final ObletecUserManager obletecUserManager;

    public RemoteUserUpdateEvent(
        final JSONObject jsonObject,
        final ObletecUserManager obletecUserManager
    ) {
        super(jsonObject);
        this.obletecUserManager = obletecUserManager;
    }

    @Override
    public void execute() {
        // Only JSONException is caught, and a missing "user" field is logged with the whole body.
        // Other exceptions reach the receiver, which logs them and does not record this event's
        // time.
        try {
            this.obletecUserManager.insertOrUpdateUser(this.getJsonObject().getJSONObject("user"));
        } catch (JSONException e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body " + this.getJsonObject(), e);
        }
    }
}
