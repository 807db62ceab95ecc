/*
 * Supplies the device's Android ID from secure settings as its identifier, and always reports the
 * platform as Android.
 */
package com.obletec.howler.lib;

import android.content.Context;
import android.provider.Settings;

import com.google.inject.Inject;
import com.obletec.howler.service.DeviceInfoProvider;

public class DeviceIdProviderImpl implements DeviceInfoProvider {
	@Inject Context context;

	@Override
	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public OS getOS() {
		return OS.Android;
	}
}
