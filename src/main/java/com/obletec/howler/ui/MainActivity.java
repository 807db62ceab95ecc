package com.obletec.howler.ui;

import android.os.Bundle;

import com.obletec.howler.ui.register.RegisterActivity;
import com.obletec.howler.ui.room.RoomListActivity;
import com.obletec.howler.util.ActivityUtils;

/**
 * The launcher: the home for a signed-in user, the sign-up wizard otherwise.
 */
public class MainActivity extends RoomListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getHowlerService().getAuthenticator().isLoggedIn()) {
            ActivityUtils.startOtherActivity(this, RegisterActivity.class, true);
        }
    }
}
