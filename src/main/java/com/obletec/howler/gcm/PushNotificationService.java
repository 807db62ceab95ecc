/*
 * Background service that takes each forwarded push intent, asks PushNotificationFactory for the
 * matching notification and displays it. When the notification requests it, an event sync is
 * started right after display. The notification's after-sync step then runs from the sync
 * callback.
 */
package com.obletec.howler.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.gcm.notification.PushNotification;
import com.obletec.howler.service.ExceptionLogger;

import org.json.JSONException;

import roboguice.service.RoboService;

public class PushNotificationService extends RoboService {

    private static final String TAG = "PushNotificationService";

    @Inject
    PushNotificationFactory notificationFactory;

    @Inject
    EventReceiver eventReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which is ignored.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (!bundle.isEmpty()) {
                Log.d(TAG, "Received push notification: " + bundle);
                try {
                    PushNotification pushNotification = notificationFactory.createPushNotification(bundle);
                    if (pushNotification != null) {
                        // Show notification and play sound
                        pushNotification.execute();

                        if (pushNotification.shouldTriggerEventSyncing()) {
                            // manually sync the event
                            Log.i(TAG, "Sync event started");
                            // actionAfterSync runs whether or not the sync reported an error; e is
                            // only logged.
                            eventReceiver.sync(e -> {
                                Log.i(TAG, "Sync event completed", e);
                                pushNotification.actionAfterSync();
                            });
                        }

                    } else {
                        Log.w(TAG, "Received unknown push bundle " + bundle);
                    }
                } catch (JSONException e) {
                    ExceptionLogger.getInstance().log(e);
                    Log.e(TAG, "Parse exception failed", e);
                }
            }
        }

        // Sticky, so the system recreates the service after killing it instead of leaving it
        // stopped.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
