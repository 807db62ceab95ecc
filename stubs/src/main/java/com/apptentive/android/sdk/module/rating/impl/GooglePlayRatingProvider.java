// Stand-in for the Apptentive SDK (com.apptentive.android.sdk), which is not served by any
// registry. The rating provider that sends the user to the app's Google Play page; the stand-in
// has no behaviour of its own.
package com.apptentive.android.sdk.module.rating.impl;

public class GooglePlayRatingProvider {
}
