// Stand-in for the Apptentive SDK (com.apptentive.android.sdk), an in-app feedback and rating
// service, which is not served by any registry. It only keeps the rating provider it is given.
package com.apptentive.android.sdk;

import com.apptentive.android.sdk.module.rating.impl.GooglePlayRatingProvider;

public class Apptentive {
    private static volatile GooglePlayRatingProvider ratingProvider;

    private Apptentive() {
    }

    /**
     * Sets the provider that would open the store page when the user agrees to rate the app.
     */
    public static void setRatingProvider(GooglePlayRatingProvider ratingProvider) {
        Apptentive.ratingProvider = ratingProvider;
    }
}
