/*
 * Sets up the app process at startup: onCreate builds a shared event tracker that forwards events
 * to several trackers, sets logging, crash reporting and Facebook by build flavor, then builds the
 * Guice injector with a HowlerModule carrying a user agent string and fetches the shared
 * HowlerService. An ActivityCounter registered for activity lifecycle callbacks reports count
 * changes here, and after a delay these become app start or stop, which start or stop the service,
 * send analytics and start or stop location updates that flow into the service through
 * didUpdateLocation.
 */
package com.obletec.howler;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.module.rating.impl.GooglePlayRatingProvider;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.common.eventbus.EventBus;
import com.google.inject.Injector;
import com.obletec.howler.lib.BackendEventTracker;
import com.obletec.howler.lib.CrashlyticsEventTracker;
import com.obletec.howler.lib.MixpanelEventTracker;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.MultiEventTracker;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.location.Location;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.util.ActivityCounter;
import com.obletec.howler.util.AndroidLoggingHandler;
import com.parse.Parse;

import io.fabric.sdk.android.DefaultLogger;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.SilentLogger;

import java.util.Locale;
import java.util.logging.Level;

import me.leolin.shortcutbadger.ShortcutBadger;

import roboguice.RoboGuice;

public class HowlerApplication extends Application
        implements LocationProvider.LocationUpdateListener, ActivityCounter.ActivityCounterListener {

    private static final String TAG = "HowlerApplication";
    /**
     * Wait before acting on a count change, so the running count is read again once activity
     * transitions settle.
     */
    private static final int TOGGLE_SERVICE_DELAY = 800; // MILLISECONDS
    public static final String OPEN_APP_TIMES = "open_app_times";
    public static final String FIRST_TIME_RUN_KEY = "first_time";

    private Injector injector;
    private HowlerService service;

    private Handler handler;

    private ActivityCounter activityCounter;

    @Override
    public void onCreate() {
        super.onCreate();
        AndroidLoggingHandler.reset(new AndroidLoggingHandler());
        Log.d(TAG, BuildConfig.FLAVOR + " build (" + BuildConfig.VERSION_CODE);

        android.util.Log.i(TAG, "Application version " + BuildConfig.VERSION_NAME);

        // Installed as the global instance first so later code, including onAppStart and
        // onAppStop, reaches it through EventTracker.getInstance(); trackers are added as their
        // dependencies become available.
        MultiEventTracker eventTracker = new MultiEventTracker();
        EventTracker.setInstance(eventTracker);
        // Any flavor but production, compared ignoring case, logs everything; Mixpanel is added
        // only in production.
        if (!BuildConfig.FLAVOR.equalsIgnoreCase("production")) {
            com.obletec.howler.util.Log.setLevel(Level.FINEST);
        } else {
            /*
             * Only severe logs in production.
             */
            com.obletec.howler.util.Log.setLevel(Level.SEVERE);
            eventTracker.addEventTracker(new MixpanelEventTracker(this));
        }

        // Exact, case-sensitive match; only dev disables Crashlytics, uses the verbose Fabric
        // logger and skips Facebook.
        final boolean isDevelopment = "dev".contentEquals(BuildConfig.FLAVOR);
        Crashlytics crashlytics = new Crashlytics.Builder()
                .disabled(isDevelopment)
                .build();

        Fabric fabric = new Fabric.Builder(getApplicationContext())
                .kits(crashlytics)
                .logger(isDevelopment ? new DefaultLogger() : new SilentLogger())
                .build();
        Fabric.with(fabric);
        eventTracker.addEventTracker(new CrashlyticsEventTracker());


        /*
         * Facebook init
         */
        if (!isDevelopment) {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(getApplicationContext());
        }

        String userAgent = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Result has the form Howler/<versionName> (Linux; Android <release>; Device <device>;
            // Language <code>); if the lookup fails the string stays empty and the module is built
            // with it anyway.
            userAgent = String.format("Howler/%s (Linux; Android %s; Device %s; Language %s)",
                    pInfo.versionName, Build.VERSION.RELEASE, Build.DEVICE, Locale.getDefault().getLanguage());
        } catch (PackageManager.NameNotFoundException e) {
            com.apptentive.android.sdk.Log.e(TAG, e.getMessage());
        }

        HowlerModule module = new HowlerModule(userAgent);
        // The injector must exist before any getInstance call below.
        RoboGuice.overrideApplicationInjector(this, module);
        injector = RoboGuice.getInjector(this);

        service = injector.getInstance(HowlerService.class);
        service.setUpBundleContent();
        injector.getInstance(EventBus.class).register(this);

        // Created before the counter listener is set and callbacks registered, because
        // onActivityCountChanged posts to this handler and uses service.
        handler = new Handler(Looper.getMainLooper());

        activityCounter = injector.getInstance(ActivityCounter.class);
        activityCounter.setListener(this);

        registerActivityLifecycleCallbacks(activityCounter);

        Parse.initialize(this, getString(R.string.parse_application_id), getString(R.string.parse_client_key));

        Apptentive.setRatingProvider(new GooglePlayRatingProvider());

        // Added last because it needs the HttpClient from the injector.
        eventTracker.addEventTracker(new BackendEventTracker(injector.getInstance(HttpClient.class)));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so MultiDex is installed before onCreate loads classes from
        // secondary dex files.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public Injector getInjector() {
        return injector;
    }

    /**
     * Decides only after TOGGLE_SERVICE_DELAY, checking both the counts at the time of the change
     * and the running count at the time of the check; a change from 1 to 0 stops the app only if
     * the running count is still 0 after 800 ms.
     */
    @Override
    public void onActivityCountChanged(final int activityCount, final int oldActivityCount) {
        com.apptentive.android.sdk.Log.d(TAG, String.format("activityCount:%d oldActivityCount:%d getRunningActivityCount:%d",
                activityCount, oldActivityCount, activityCounter.getRunningActivityCount()));
        handler.postDelayed(() -> {
            if (activityCount == 0 && activityCounter.getRunningActivityCount() == 0) {
                onAppStop();
            } else if (oldActivityCount == 0 && activityCount > 0 && activityCounter.getRunningActivityCount() > 0) {
                onAppStart();
            }

            // Runs on every change whether or not start or stop fired, so the launcher badge
            // always gets the current unread count.
            int unreadCount = service.getMessageManager().getUnreadMessageCount();
            ShortcutBadger.applyCount(getApplicationContext(), unreadCount);
        }, TOGGLE_SERVICE_DELAY);
    }

    private void onAppStop() {
        Log.d(TAG, "onAppStop");
        service.stopService();
        EventTracker.getInstance().trackNumberOfRooms(0, service.getRoomManager().getRooms().size());
        EventTracker.getInstance().appResignActive();

        // Same dev check as onCreate, so deactivateApp runs only where activateApp ran.
        final boolean isDevelopment = "dev".contentEquals(BuildConfig.FLAVOR);
        if (!isDevelopment) {
            AppEventsLogger.deactivateApp(getApplicationContext());
        }

        service.getProvider().getLocationProvider().stopUpdateLocation(this);
    }

    private void onAppStart() {
        Log.d(TAG, "onAppStart");
        SharedPreferences prefs = getSharedPreferences("Howler", MODE_PRIVATE);
        // First start with empty preferences: isFirstRun reads true and openAppTimes goes from 0
        // to 1; openApp gets true, then the flag is stored false, so the next start reads false
        // and counts 2.
        boolean isFirstRun = prefs.getBoolean(FIRST_TIME_RUN_KEY, true);
        int openAppTimes = prefs.getInt(OPEN_APP_TIMES, 0);
        prefs.edit().putInt(OPEN_APP_TIMES, ++openAppTimes).apply();
        EventTracker.getInstance().openApp(isFirstRun);
        EventTracker.getInstance().appBecomeActive();

        if (isFirstRun) {
            prefs.edit().putBoolean(FIRST_TIME_RUN_KEY, false).apply();
        }

        service.startService();

        // Location is sent only for a logged-in user; the last known location, if any, goes out at
        // once instead of waiting for the first update.
        if (service.getAuthenticator().isLoggedIn()) {
            Location location = service.getProvider().getLocationProvider().getLastLocation();
            if (location != null) {
                service.getLocationManager().updateLocation(location.getLatitude(), location.getLongitude());
            }
            service.getProvider().getLocationProvider().startUpdateLocation(this);
        }
    }

    /**
     * Receives updates between startUpdateLocation(this) in onAppStart and
     * stopUpdateLocation(this) in onAppStop.
     */
    @Override
    public void didUpdateLocation(Location location) {
        service.getLocationManager().updateLocation(location.getLatitude(), location.getLongitude());
    }
}
