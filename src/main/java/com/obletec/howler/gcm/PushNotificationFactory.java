/*
 * Turns a push Bundle into the PushNotification subclass that will display it. A plain-text push
 * carries its body under "mp_message". Any other push carries JSON under the Parse data key, and
 * its "t" type code selects the subclass, the notification slot id and whether an event sync
 * should follow. The static type sets drive that choice. The injected event receiver and message
 * manager are passed to message notifications, and the preferences decide whether sound plays.
 */
package com.obletec.howler.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.gcm.notification.NewMessageNotification;
import com.obletec.howler.gcm.notification.OpenMatchViewNotification;
import com.obletec.howler.gcm.notification.PushNotification;
import com.obletec.howler.gcm.notification.RoomCreateNotification;
import com.obletec.howler.gcm.notification.TextPushNotification;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.SettingActivity;
import com.obletec.howler.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationFactory {

    private static final String TAG = "PushNotificationFactory";

    /**
     * Slot ids passed to NotificationManager.notify. Reusing an id replaces the previous
     * notification, so all match pushes share slot 1, all message pushes share slot 2, and every
     * other push uses the default slot 0.
     */
    private static final int NOTIFICATION_GROUP_ID_MATCHING = 1;

    private static final int NOTIFICATION_GROUP_ID_MESSAGES = 2;

    private static final Set<String> newMessageTypes = new HashSet<>();

    private static final Set<String> roomCreateTypes = new HashSet<>();

    private static final Set<String> openMatchViewTypes = new HashSet<>();

    private static final Set<String> typesShouldTriggerEventSyncing = new HashSet<>();

    static {
        newMessageTypes.add("ma");
        newMessageTypes.add("mag");
        newMessageTypes.add("magn");
        newMessageTypes.add("mp");
        newMessageTypes.add("mpg");
        newMessageTypes.add("mpgn");
        newMessageTypes.add("mtx");
        roomCreateTypes.add("rc");
        roomCreateTypes.add("rcn");
        openMatchViewTypes.add("mv");
        openMatchViewTypes.add("nr");
        // Every new-message type plus "mt" syncs events; room-create, match-view and app-update
        // pushes do not.
        typesShouldTriggerEventSyncing.addAll(newMessageTypes);
        typesShouldTriggerEventSyncing.add("mt");
    }

    @Inject
    EventReceiver eventReceiver;

    @Inject
    Context context;

    @Inject
    MessageManager messageManager;

    @Inject
    SharedPreferences sharedPreferences;

    public PushNotificationFactory() {
    }

    public PushNotification createPushNotification(Bundle bundle) throws JSONException {
        PushNotification pushNotification;

        // Priority goes to audio type
        boolean shouldPlaySound = sharedPreferences.getBoolean(SettingActivity.NOTIFICATION_SOUND, true);


        // A plain-text push skips type handling: it keeps slot 0 and never syncs events.
        if (bundle.containsKey("mp_message")) {
            String content = bundle.getString("mp_message");
            pushNotification = new TextPushNotification(context, shouldPlaySound, content);
        } else {
            JSONObject jsonObject = fetchData(bundle);
            String type = JsonUtils.optString(jsonObject, "t");

            // The match-sound setting is read only while general sound is on, so turning general
            // sound off also silences "mt" pushes.
            if (type.equals("mt") && shouldPlaySound) {
                shouldPlaySound = sharedPreferences.getBoolean(SettingActivity.NOTIFICATION_MATCH_SOUND, true);
            }

            // Example: "mag" builds a NewMessageNotification in slot 2 with syncing on, and "rc"
            // builds a RoomCreateNotification in slot 0 with syncing off. "mt" is in no set, so it
            // falls through to TextPushNotification, then gets slot 1 and syncing on below.
            if (newMessageTypes.contains(type)) {
                pushNotification = new NewMessageNotification(context, shouldPlaySound, jsonObject,
                        eventReceiver, messageManager);
                pushNotification.setNotificationId(NOTIFICATION_GROUP_ID_MESSAGES);
            } else if (roomCreateTypes.contains(type)) {
                pushNotification = new RoomCreateNotification(context, shouldPlaySound, jsonObject);
            } else if (openMatchViewTypes.contains(type)) {
                pushNotification = new OpenMatchViewNotification(context, shouldPlaySound, jsonObject);
            } else if ("au".equals(type)) {
                pushNotification = new AppUpdateNotification(context, shouldPlaySound, jsonObject);
            } else {
                pushNotification = new TextPushNotification(context, shouldPlaySound, jsonObject);
            }

            if (type.equalsIgnoreCase("mt")) {
                pushNotification.setNotificationId(NOTIFICATION_GROUP_ID_MATCHING);
            }

            pushNotification.setShouldTriggerEventSyncing(typesShouldTriggerEventSyncing.contains(type));
        }

        return pushNotification;
    }

    /**
     * Parses the JSON under the Parse data key. A malformed payload is logged locally and to
     * ExceptionLogger, then rethrown to abort creation.
     */
    private JSONObject fetchData(Bundle bundle) throws JSONException {
        try {
            return new JSONObject(bundle.getString(ParseNotificationService.PARSE_DATA));
        } catch (JSONException e) {
            Log.e(TAG, "can not parse data", e);
            ExceptionLogger.getInstance().log(e);
            throw e;
        }
    }

}
