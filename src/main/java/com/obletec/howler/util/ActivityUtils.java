/*
 * Starts another activity from the given one, adding a bundle as extras when one is given and
 * finishing the caller on request. The three-argument form passes no extras.
 */
package com.obletec.howler.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityUtils {

    public static void startOtherActivity(Activity activity, Class<? extends Activity> otherActivity,
                                          boolean finishCurrent) {
        startOtherActivity(activity, otherActivity, null, finishCurrent);
    }

    /**
     * The bundle, when given, becomes the intent's extras.
     */
    public static void startOtherActivity(Activity activity, Class<? extends Activity> otherActivity,
                                          Bundle extras, boolean finishCurrent) {
        Intent intent = new Intent(activity, otherActivity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        // finish runs after startActivity, so the current screen closes only once the launch has
        // been requested.
        if (finishCurrent) {
            activity.finish();
        }
    }
}
