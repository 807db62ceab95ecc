/*
 * Room-creation push: behaves exactly like OpenRoomNotification and opens the room named in the
 * payload.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomCreateNotification extends OpenRoomNotification {

    public RoomCreateNotification(Context context, boolean shouldPlaySound, JSONObject jsonObject) throws JSONException {
        super(context, shouldPlaySound, jsonObject);
    }
}
