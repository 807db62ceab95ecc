/*
 * Remote event that hands the "message" object from its body to MessageManager.messageArrived. If
 * the field is missing or not an object, the error is logged and nothing is delivered.
 */
package com.obletec.howler.event;

import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMessageArriveEvent extends RemoteEvent {

    private final MessageManager messageManager;

    public RemoteMessageArriveEvent(
        final JSONObject jsonObject,
        final MessageManager messageManager
    ) throws JSONException {
        super(jsonObject);
        this.messageManager = messageManager;
    }

    @Override
    public void execute() {
        try {
            // Read at execute time rather than in the constructor, so a body without "message"
            // still builds the event.
            JSONObject messageJSON = this.getJsonObject().getJSONObject("message");
            messageManager.messageArrived(messageJSON);
        } catch (JSONException e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Update remote message error", e);
        }
    }
}
