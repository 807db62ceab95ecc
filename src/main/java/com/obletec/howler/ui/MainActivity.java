package com.obletec.howler.ui;

import android.os.Bundle;

import com.google.inject.Inject;
import com.obletec.howler.gcm.NotificationService;
import com.obletec.howler.ui.register.RegisterActivity;
import com.obletec.howler.ui.room.RoomListActivity;
import com.obletec.howler.util.ActivityUtils;

/**
 * The launcher: the home for a signed-in user, the sign-up wizard otherwise.
 */
public class MainActivity extends RoomListActivity {

    @Inject NotificationService notificationService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getHowlerService().getAuthenticator().isLoggedIn()) {
            ActivityUtils.startOtherActivity(this, RegisterActivity.class, true);
        } else {
            notificationService.registerNotificationIfNeeded(getHowlerService().getMe().getUserId());
        }
    }
}
