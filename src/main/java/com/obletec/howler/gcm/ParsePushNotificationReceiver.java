/*
 * Hands every Parse push to PushNotificationService, which builds and shows the notification,
 * instead of running the base receiver's own push handling.
 */
package com.obletec.howler.gcm;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class ParsePushNotificationReceiver  extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Start PushNotificationService to handle Push Notifications
        intent.setClass(context, PushNotificationService.class);
        // The Parse extras ride along unchanged in the service's start intent.
        context.startService(intent);
    }
}
