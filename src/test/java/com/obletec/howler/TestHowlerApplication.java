package com.obletec.howler;

import static org.robolectric.Shadows.shadowOf;

/**
 * HowlerApplication as the tests start it. Robolectric, the host, binds any service it is asked
 * for and answers with none; a device without Google Play services refuses the ad-id service that
 * the Facebook SDK asks for, and so does this host.
 */
public class TestHowlerApplication extends HowlerApplication {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
