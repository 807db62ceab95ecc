/*
 * Tells Guice how to build each service the app asks for: interfaces map either to an
 * implementation class or to a Provider class that builds the instance, and most are scoped as
 * singletons so the app shares one instance per injector. HowlerApplication passes in the user
 * agent string it assembled, and configure exposes it as a named constant alongside the recording
 * limit so classes can inject both by name. Guice calls configure once while building the
 * injector, after which the bindings are fixed.
 */
package com.obletec.howler;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.auth.Session;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.gcm.NotificationService;
import com.obletec.howler.gcm.ParseNotificationService;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.lib.AudioPlayerImpl;
import com.obletec.howler.lib.CallHistoryProviderImpl;
import com.obletec.howler.lib.DeviceIdProviderImpl;
import com.obletec.howler.lib.KeychainImpl;
import com.obletec.howler.lib.LocalizationServiceImpl;
import com.obletec.howler.lib.LocationProviderImpl;
import com.obletec.howler.lib.NetworkReachabilityImpl;
import com.obletec.howler.lib.PhoneNumberUtilsImpl;
import com.obletec.howler.lib.SharedPreferencesImpl;
import com.obletec.howler.lib.SystemServiceProviderImpl;
import com.obletec.howler.lib.WebSocketClientImpl;
import com.obletec.howler.lib.http.HttpClientImpl;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.provider.AudioRecorderProvider;
import com.obletec.howler.provider.AuthenticatorProvider;
import com.obletec.howler.provider.EventReceiverProvider;
import com.obletec.howler.provider.ExecutorServiceProvider;
import com.obletec.howler.provider.HowlerServiceProvider;
import com.obletec.howler.provider.InvitationManagerProvider;
import com.obletec.howler.provider.LocationManagerProvider;
import com.obletec.howler.provider.MeProvider;
import com.obletec.howler.provider.MessageManagerProvider;
import com.obletec.howler.provider.RemoteAudioPlayerItemFactoryProvider;
import com.obletec.howler.provider.RemoteAudioPlayerProvider;
import com.obletec.howler.provider.ReportManagerProvider;
import com.obletec.howler.provider.RoomManagerProvider;
import com.obletec.howler.provider.SessionProvider;
import com.obletec.howler.provider.StickerManagerProvider;
import com.obletec.howler.provider.UserManagerProvider;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.CallHistoryProvider;
import com.obletec.howler.service.DeviceInfoProvider;
import com.obletec.howler.service.Keychain;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.location.LocationManager;
import com.obletec.howler.service.location.LocationProvider;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sound.SoundMediaImpl;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.PhoneNumberUtils;

import java.util.concurrent.ExecutorService;

/**
 * Built once in HowlerApplication.onCreate; the user agent is its only state, everything else is
 * fixed in configure.
 */
public class HowlerModule extends AbstractModule {

    /**
     * Kept from construction because configure runs later, when the injector is built.
     */
    private final String userAgent;

    public HowlerModule(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected void configure() {
        // Sixty seconds in milliseconds, injected by the name held in
        // AudioRecorderProvider.MAX_RECORDING_DURATION_MS.
        bindConstant().annotatedWith(Names.named(AudioRecorderProvider.MAX_RECORDING_DURATION_MS)).to(60000);
        // Injected by the name in HttpClientImpl.USER_AGENT; the value is the string
        // HowlerApplication built, empty if its package lookup failed.
        bindConstant().annotatedWith(Names.named(HttpClientImpl.USER_AGENT)).to(userAgent);

        // Built through HowlerServiceProvider rather than a constructor; singleton scope makes
        // that provider run once per injector, so every caller shares one service.
        bind(HowlerService.class).toProvider(HowlerServiceProvider.class).in(Singleton.class);

        bind(HttpClient.class).to(HttpClientImpl.class).in(Singleton.class);
        bind(Keychain.class).to(KeychainImpl.class).in(Singleton.class);
        bind(SharedPreferences.class).to(SharedPreferencesImpl.class).in(Singleton.class);
        bind(NotificationService.class).to(ParseNotificationService.class).in(Singleton.class);
        // No scope, so each injection point gets a new WebSocketClientImpl; SystemServiceProvider
        // below is unscoped the same way.
        bind(WebSocketClient.class).to(WebSocketClientImpl.class);
        bind(SystemServiceProvider.class).to(SystemServiceProviderImpl.class);
        bind(AudioPlayer.class).to(AudioPlayerImpl.class).in(Singleton.class);
        bind(Session.class).toProvider(SessionProvider.class).in(Singleton.class);
        bind(Me.class).toProvider(MeProvider.class).in(Singleton.class);
        // Unscoped provider binding, so RemoteAudioPlayerProvider runs for each injection, while
        // the item factory below is built only once.
        bind(RemoteAudioPlayer.class).toProvider(RemoteAudioPlayerProvider.class);
        bind(RemoteAudioPlayerItemFactory.class).toProvider(RemoteAudioPlayerItemFactoryProvider.class).in(Singleton.class);
        bind(SoundMedia.class).to(SoundMediaImpl.class).in(Singleton.class);
        // Untargeted binding: Guice constructs FileUtils itself, and the scope keeps a single
        // instance.
        bind(FileUtils.class).in(Singleton.class);
        bind(NetworkReachability.class).to(NetworkReachabilityImpl.class).in(Singleton.class);
        bind(DeviceInfoProvider.class).to(DeviceIdProviderImpl.class).in(Singleton.class);
        bind(CallHistoryProvider.class).to(CallHistoryProviderImpl.class).in(Singleton.class);
        bind(PhoneNumberUtils.class).to(PhoneNumberUtilsImpl.class).in(Singleton.class);
        // One LocationProviderImpl per injector, so every class injecting LocationProvider works
        // with the same instance.
        bind(LocationProvider.class).to(LocationProviderImpl.class).in(Singleton.class);
        bind(LocalizationService.class).to(LocalizationServiceImpl.class).in(Singleton.class);
        // The app shares one executor, built by ExecutorServiceProvider on first request.
        bind(ExecutorService.class).toProvider(ExecutorServiceProvider.class).in(Singleton.class);

        // Each manager from here down is built by its own Provider class and kept as a singleton;
        // Guice resolves whatever dependencies those providers declare when a manager is first
        // requested.
        bind(Authenticator.class).toProvider(AuthenticatorProvider.class).in(Singleton.class);
        bind(ObletecUserManager.class).toProvider(UserManagerProvider.class).in(Singleton.class);
        bind(MessageManager.class).toProvider(MessageManagerProvider.class).in(Singleton.class);
        bind(RoomManager.class).toProvider(RoomManagerProvider.class).in(Singleton.class);
        bind(StickerManager.class).toProvider(StickerManagerProvider.class).in(Singleton.class);
        bind(InvitationManager.class).toProvider(InvitationManagerProvider.class).in(Singleton.class);
        bind(EventReceiver.class).toProvider(EventReceiverProvider.class).in(Singleton.class);
        bind(LocationManager.class).toProvider(LocationManagerProvider.class).in(Singleton.class);
        bind(ReportManager.class).toProvider(ReportManagerProvider.class).in(Singleton.class);
    }
}
