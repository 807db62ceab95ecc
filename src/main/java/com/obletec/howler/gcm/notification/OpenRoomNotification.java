/*
 * Text notification whose tap opens MessageActivity on the room whose id the payload carries under
 * "r". Room-create and new-message pushes extend it.
 */
package com.obletec.howler.gcm.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.howler.ui.message.MessageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenRoomNotification extends TextPushNotification {

    private final String roomId;

    public OpenRoomNotification(Context context, boolean shouldPlaySound, JSONObject jsonObject)
            throws JSONException {
        super(context, shouldPlaySound, jsonObject);

        // "r" is required: a missing key throws JSONException, which aborts the whole
        // notification.
        this.roomId = jsonObject.getString("r");
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(MessageActivity.ROOM_ID, roomId);

        // The back stack comes from MessageActivity's declared parents, so Back from the room
        // lands inside the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MessageActivity.class);
        stackBuilder.addNextIntent(intent);
        // The room's request code gives each room a PendingIntent of its own. FLAG_UPDATE_CURRENT
        // refreshes the extras of a later notification for the same room.
        return stackBuilder.getPendingIntent(roomId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
