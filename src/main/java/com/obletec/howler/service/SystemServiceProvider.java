/*
 * Single access point through which shared code obtains platform services: HTTP and WebSocket
 * clients, database, audio and sticker paths, preferences, keychain, a main-thread Handler,
 * exception logging, device and network info, call history, bundle content, localization, audio
 * playback, phone number utilities and location.
 */
package com.obletec.howler.service;

import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.util.PhoneNumberUtils;

public interface SystemServiceProvider {

    HttpClient getHttpClient();

    String getDbPath();

    Handler getMainHandler();

    Keychain getKeyChain();

    String getAudioFilePath();

    SharedPreferences getSharedPreferences();

    ExceptionLogger getExceptionLogger();

    WebSocketClient getWebSocketClient();

    DeviceInfoProvider getDeviceInfoProvider();

    NetworkReachability getNetworkReachability();

    CallHistoryProvider getCallHistoryProvider();

    BundleLoader getBundleLoader();

    LocalizationService getLocalizationService();

    AudioPlayer getAudioPlayer();

    String getStickerFilePath();

    PhoneNumberUtils getPhoneNumberUtils();

    LocationProvider getLocationProvider();
}
