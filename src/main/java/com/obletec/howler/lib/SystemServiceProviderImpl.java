/*
 * Serves as the single registry through which the app reaches its platform services. Most getters
 * return the instance injected into a field, so each call yields the same object. The main-thread
 * handler, the exception logger and the bundle loader are instead built anew on every call. File
 * locations are derived from the app's private files directory.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.service.DeviceInfoProvider;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.util.PhoneNumberUtils;

public class SystemServiceProviderImpl implements SystemServiceProvider {

	@Inject HttpClient  httpClient;
	@Inject Keychain    keychain;
	@Inject SharedPreferences sharedPreferences;
	@Inject PhoneNumberUtils phoneNumberUtils;
	@Inject Context context;
	@Inject AudioPlayer audioPlayer;
	@Inject WebSocketClient webSocketClient;
	@Inject NetworkReachability networkReachability;
	@Inject DeviceInfoProvider deviceInfoProvider;
	@Inject CallHistoryProvider callHistoryProvider;
	@Inject LocationProvider locationProvider;
	@Inject LocalizationService localizationService;

	@Override
	public HttpClient getHttpClient() {
		return httpClient;
	}

	@Override
	public Keychain getKeyChain() {
		return keychain;
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	@Override
	public PhoneNumberUtils getPhoneNumberUtils() {
		return phoneNumberUtils;
	}

	@Override
	public String getDbPath() {
		// The database file sits directly in the app's private files directory.
		return context.getFilesDir().getAbsolutePath() + "/howler.db";
	}

	@Override
	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	@Override
	public Handler getMainHandler() {
		// Each call wraps a fresh Handler on the main looper, so runnables posted through it run
		// on the UI thread.
		return new HandlerImpl(new android.os.Handler(Looper.getMainLooper()));
	}

	@Override
	public ExceptionLogger getExceptionLogger() {
		// The returned logger forwards every throwable to Crashlytics as a non-fatal report.
		return new ExceptionLogger() {
			@Override
			public void log(Throwable throwable) {
				Crashlytics.logException(throwable);
			}
		};
	}

	@Override
	public String getAudioFilePath() {
		// The path ends with a slash so callers can append a file name directly; nothing here
		// creates the directory.
		return context.getFilesDir().getAbsolutePath() + "/audios/";
	}

	@Override
	public String getStickerFilePath() {
		// Same layout as the audio path, under stickers/.
		return context.getFilesDir().getAbsolutePath() + "/stickers/";
	}

	@Override
	public WebSocketClient getWebSocketClient() {
		return webSocketClient;
	}

	@Override
	public BundleLoader getBundleLoader() {
		// A new loader holding the context is made on each call, unlike the injected services.
		return new BundleLoaderImpl(context);
	}

	@Override
	public NetworkReachability getNetworkReachability() {
		return networkReachability;
	}

	@Override
	public DeviceInfoProvider getDeviceInfoProvider() {
		return deviceInfoProvider;
	}

	@Override
	public CallHistoryProvider getCallHistoryProvider() {
		return callHistoryProvider;
	}

	@Override
	public LocationProvider getLocationProvider() {
		return locationProvider;
	}

	@Override
	public LocalizationService getLocalizationService() {
		return localizationService;
	}
}
