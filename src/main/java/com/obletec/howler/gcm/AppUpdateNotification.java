package com.obletec.howler.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obletec.howler.gcm.notification.TextPushNotification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for "au" pushes. It shows the alert text like TextPushNotification, and its tap opens the
 * app's page in the store, as the force-update dialog does.
 */
public class AppUpdateNotification extends TextPushNotification {

    public AppUpdateNotification(Context context, boolean shouldPlaySound, JSONObject jsonObject) throws JSONException {
        super(context, shouldPlaySound, jsonObject);
    }

    @Override
    protected PendingIntent getPendingIntent() {
        Context context = getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
