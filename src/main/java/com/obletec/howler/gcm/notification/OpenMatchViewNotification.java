/*
 * Text notification whose tap opens MatchingActivity instead of the main screen.
 */
package com.obletec.howler.gcm.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.howler.ui.room.MatchingActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenMatchViewNotification extends TextPushNotification {

    public OpenMatchViewNotification(Context context, boolean shouldPlaySound,
                                     JSONObject jsonObject) throws JSONException {
        super(context, shouldPlaySound, jsonObject);
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        Intent intent = new Intent(context, MatchingActivity.class);

        // Builds the back stack from MatchingActivity's declared parents, so Back from it returns
        // into the app rather than out of it.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MatchingActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 means every match-view notification shares one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
