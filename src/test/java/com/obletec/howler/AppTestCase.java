package com.obletec.howler;

import android.os.Looper;
import android.view.View;

import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.room.Room;
import com.obletec.howler.user.Gender;
import com.parse.ParseReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests that run through the HowlerService of the application that Robolectric starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestHowlerApplication.class)
public abstract class AppTestCase {
    protected HowlerService service;

    /**
     * HttpsURLConnection (Picasso's and Parse's downloads) defaults in the host to Android's
     * SSLCertificateSocketFactory, which can't wrap the host's TLS sockets; it gets the default
     * TLS socket factory, the one the API client uses.
     */
    @Before
    public void useTheApiClientsTlsForHttpsUrlConnection() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
    }

    @Before
    public void findService() {
        service = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector().getInstance(HowlerService.class);
    }

    @After
    public void stopApp() {
        service.stopService();
        ParseReset.reset();
    }

    /**
     * Signs the app up with the stand-in as a woman born 1995/05/06 looking for men, and waits
     * for its socket. Answers my user id.
     */
    protected String signUp(String name) {
        AtomicReference<Exception> error = new AtomicReference<>();
        boolean[] done = {false};
        service.getAuthenticator().registerUser(name, "1995/05/06", "en", "US", "female", "male", 18, 60, e -> {
            error.set(e);
            done[0] = true;
        });
        await("sign-up", () -> done[0]);
        assertNull(error.get());
        awaitSocket();
        return service.getMe().getUserId();
    }

    /**
     * Howls, with a bundled clip of 3 s, for an English-speaking man of 18 to 60, and waits for
     * the match, which stores the room and my howl before it answers.
     */
    protected void howlForAMan() throws Exception {
        File howl = new File(service.getProvider().getAudioFilePath(), "howl.mp4");
        Files.copy(new File("src/main/assets/stickers/meow/meow.mp3").toPath(), howl.toPath());
        AtomicReference<Exception> error = new AtomicReference<>();
        boolean[] done = {false};
        service.getRoomManager().match(howl.getPath(), 3000, Gender.Male, 18, 60, "en", "US", e -> {
            error.set(e);
            done[0] = true;
        });
        await("match", () -> done[0]);
        assertNull(error.get());
    }

    /**
     * For screens with endless animations: their frames run only as the clock moves, which await
     * then moves on with real time. Media the player opens last a second.
     */
    protected static void driveFramesByTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Whether the view still moves up or down as the clock moves on by a second.
     */
    protected static boolean stillMoves(View view) {
        Set<Float> places = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            places.add(view.getTranslationY());
        }
        return places.size() > 1;
    }

    /**
     * Waits for the one challenge that a partner's howl makes: its room, which arrives by one
     * event, and the howl in it, which arrives by the next. Answers the room.
     */
    protected Room awaitChallenge() {
        await("challenge and its howl", () -> {
            List<Room> rooms = service.getRoomManager().getChallengingRooms();
            return rooms.size() == 1 && service.getMessageManager().getLastMessageInRoom(rooms.get(0).getId()) != null;
        });
        return service.getRoomManager().getChallengingRooms().get(0);
    }

    protected void awaitSocket() {
        await("socket", () -> service.getEventReceiver().getState() == EventReceiver.State.CONNECTED);
    }

    /**
     * Runs the main looper, where answers and events arrive, until the condition holds (15 s at
     * most). Where a test drives animation frames by the clock, the clock moves on with real time.
     */
    public static void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            if (ShadowChoreographer.isPaused()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("Timed out waiting for " + what);
    }
}
