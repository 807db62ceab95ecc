/*
 * Notification with a generic title whose content comes either from a raw string or from a
 * localized payload alert resolved against the app's string resources.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;

import com.obletec.howler.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextPushNotification extends PushNotification {

    private String content;

    public TextPushNotification(Context context, boolean shouldPlaySound, JSONObject jsonObject) throws JSONException {
        super(context, shouldPlaySound);

        String packageName = context.getPackageName();
        JSONObject alertObject = jsonObject.getJSONObject("alert");

        String locKey = alertObject.getString("loc-key");
        int resId = context.getResources().getIdentifier(locKey,
                "string", packageName);
        // Fallback: strip single-digit %N$@ placeholders and join the words with underscores, so
        // "%1$@ liked you" becomes "liked_you".
        if (resId == 0) {
            String resStr = locKey.replaceAll("\\s*%[0-9]\\$@\\s*", " ")
                    .trim().replaceAll("\\s+", "_");
            resId = context.getResources().getIdentifier(resStr,
                    "string", packageName);
        }
        // No resource under either name: the raw key text itself is shown.
        if (resId == 0) {
            content = locKey;
        } else {

            List<String> args = new ArrayList<>();

            if (alertObject.has("loc-args")) {
                JSONArray array = alertObject.getJSONArray("loc-args");
                for (int i = 0; i < array.length(); i++) {
                    args.add(array.getString(i));
                }
            }

            // Loc-args fill the resource's format placeholders in order; with no args the format
            // gets an empty array.
            content = context.getString(resId, args.toArray());
        }
    }

    /**
     * Used for plain-text pushes: the body is shown as is.
     */
    public TextPushNotification(Context context, boolean shouldPlaySound, String pushNotificationBody) {
        super(context, shouldPlaySound);

        this.content = pushNotificationBody;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.text_notification_title);
    }

    @Override
    public String getContent() {
        return content;
    }
}
