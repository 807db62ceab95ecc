/*
 * Registers the device's Parse installation with the app's backend, but only when the
 * authenticator reports that no remote-notification registration exists yet. The current
 * installation is first saved to Parse in the background. Only when that save succeeds is its
 * installation id handed to the authenticator, whose own callback reports the outcome. Failures at
 * either step are only logged.
 */
package com.obletec.howler.gcm;

import android.util.Log;

import com.google.inject.Inject;
import com.obletec.howler.auth.Authenticator;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

public class ParseNotificationService implements NotificationService {

    /**
     * Bundle key under which the push JSON payload arrives; PushNotificationFactory reads it.
     */
    public static final String PARSE_DATA = "com.parse.Data";

    public static final String TAG = "ParseNotification";

    @Inject
    Authenticator authenticator;

    @Override
    public void registerNotificationIfNeeded(String userId) {
        if (!authenticator.isRegisteredRemoteNotification()) {
            final ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
            parseInstallation.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Log.e(TAG, "Save parse installation failed", e);
                    } else {
                        authenticator.registerParseInstallationId(parseInstallation.getInstallationId(), exception -> {
                            if (exception != null) {
                                Log.e(TAG, "register parse installation id failure");
                            } else {
                                Log.d(TAG, "register parse installation success");
                            }
                        });
                    }
                }
            });
        }
    }

}
