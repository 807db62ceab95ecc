/*
 * Reports each tracked event to Crashlytics Answers as a custom event and copies its properties as
 * attributes. Only String and Number values survive the copy; booleans, nested objects, arrays and
 * JSON nulls are left out without notice. The other tracker operations are no-ops.
 */
package com.obletec.howler.lib;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.obletec.howler.service.EventTracker;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashlyticsEventTracker extends EventTracker {
    @Override
    public void identify(String uid) {
    }

    @Override
    protected void track(String event, JSONObject properties) {
        CustomEvent customEvent = new CustomEvent(event);
        // With null properties the event is still logged, just without attributes.
        if (properties != null) {
            Iterator<String> propertiesKeys = properties.keys();
            while (propertiesKeys.hasNext()) {
                String key = propertiesKeys.next();
                try {
                    Object obj = properties.get(key);
                    if (obj instanceof String) {
                        customEvent.putCustomAttribute(key, (String)properties.get(key));
                    } else if (obj instanceof Number) {
                        customEvent.putCustomAttribute(key, (Number)properties.get(key));
                    }
                } catch (JSONException e) {
                    // A failed lookup skips only that key, and the remaining keys are still
                    // copied.
                    e.printStackTrace();
                }
            }
        }
        Answers.getInstance().logCustom(customEvent);
    }

    @Override
    protected void timeEvent(String event) {
    }

    @Override
    protected void increment(String key, double value) {
    }

    @Override
    public void updateProfile(JSONObject propertyMap) {
    }

    @Override
    public void initPushHandling(String deviceId) {
    }

}
