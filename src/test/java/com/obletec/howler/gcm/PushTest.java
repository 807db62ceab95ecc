package com.obletec.howler.gcm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.SettingActivity;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.room.MatchingActivity;
import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications, the device's push registration and the home's upkeep, against the stand-in.
 */
public class PushTest extends AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void theHomeRegistersThisDeviceForPushOnce() throws Exception {
        signUp("Pia");
        String registration = "POST /v4.0/parse/installations/" + ParseInstallation.getCurrentInstallation().getInstallationId();
        long before = TestBackend.linesWith(registration);
        Robolectric.buildActivity(MainActivity.class).setup();
        await("registered", () -> service.getAuthenticator().isRegisteredRemoteNotification()
                && TestBackend.linesWith(registration) == before + 1);

        Robolectric.buildActivity(MainActivity.class).setup();
        await("home", () -> true);
        // A second home screen must not register the device again.
        assertEquals(before + 1, TestBackend.linesWith(registration));
    }

    /** Parse's broadcast of a push; the receiver hands it to the service, which shows it. */
    private static Notification push(Bundle payload) {
        Application app = RuntimeEnvironment.getApplication();
        // The broadcast is limited to the app's own package; idling the main looper then runs the
        // receiver.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(payload));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must have started PushNotificationService; if nothing was started, started
        // is null and the next line throws.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(PushNotificationService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Taking the last notification and then cancelling all of them ensures that the next push
        // call reads only its own.
        Notification notification = shown.get(shown.size() - 1);
        manager.cancelAll();
        return notification;
    }

    private static Bundle parseData(JSONObject data) {
        Bundle bundle = new Bundle();
        // The payload travels as a JSON string under the key the receiver reads.
        bundle.putString("com.parse.Data", data.toString());
        return bundle;
    }

    private static JSONObject alert(String type, String text) throws Exception {
        // "t" chooses the push type, and the loc-key text is what the tests expect to see as the
        // notification text.
        return new JSONObject().put("t", type).put("alert", new JSONObject().put("loc-key", text));
    }

    /** The screen that tapping the notification opens. */
    private static Intent tap(Notification notification) {
        // The pending intent can hold a stack of intents; the last one is the screen that opens.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void eachPushTypeShowsItsNotificationAndItsTapOpensTheRightScreen() throws Exception {
        signUp("Quin");
        service.stopService();
        Context app = RuntimeEnvironment.getApplication();

        // Events fetches counted before the push, so the sync below shows up as growth.
        long syncs = TestBackend.linesWith("GET /v4.0/events");
        Notification message = push(parseData(alert("ma", "Bob sent you a voice message").put("r", "r7")));
        assertEquals(app.getString(R.string.new_message_notification_title), text(message, Notification.EXTRA_TITLE));
        assertEquals("Bob sent you a voice message", text(message, Notification.EXTRA_TEXT));
        assertEquals(MessageActivity.class.getName(), tap(message).getComponent().getClassName());
        assertEquals("r7", tap(message).getStringExtra("room_id"));
        assertNotNull(message.sound);
        // With the app's socket closed, a new message makes it catch up on events.
        await("synced", () -> TestBackend.linesWith("GET /v4.0/events") > syncs);

        Notification room = push(parseData(alert("rc", "A new chat").put("r", "r8")));
        assertEquals("r8", tap(room).getStringExtra("room_id"));
        // A notification for another room leaves the first one's tap on its own room.
        assertEquals("r7", tap(message).getStringExtra("room_id"));

        Notification match = push(parseData(alert("mv", "Someone heard your howl")));
        assertEquals(MatchingActivity.class.getName(), tap(match).getComponent().getClassName());

        Notification update = push(parseData(alert("au", "A new version is out")));
        // The update push opens a view of the store page for this app's own package.
        assertEquals(Intent.ACTION_VIEW, tap(update).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), tap(update).getDataString());

        Notification text = push(parseData(alert("mt", "Welcome back")));
        assertEquals(app.getString(R.string.text_notification_title), text(text, Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tap(text).getComponent().getClassName());

        // A bundle with no Parse data but an mp_message is still shown, with that text.
        Bundle mixpanel = new Bundle();
        mixpanel.putString("mp_message", "Try a sound sticker");
        assertEquals("Try a sound sticker", text(push(mixpanel), Notification.EXTRA_TEXT));
    }

    @Test
    public void theSoundSwitchesSilenceTheirPushes() throws Exception {
        signUp("Rae");
        // Turning off this setting silences "mt" pushes but leaves "mv" with a sound; the general
        // switch below silences "ma" message pushes.
        service.getProvider().getSharedPreferences().put(SettingActivity.NOTIFICATION_MATCH_SOUND, false);
        assertNull(push(parseData(alert("mt", "Match"))).sound);
        assertNotNull(push(parseData(alert("mv", "View"))).sound);
        service.getProvider().getSharedPreferences().put(SettingActivity.NOTIFICATION_SOUND, false);
        assertNull(push(parseData(alert("ma", "Message").put("r", "r9"))).sound);
    }

    @Test
    public void aChallengeTheStandInNoLongerHoldsLeavesTheHome() throws Exception {
        signUp("Sol");
        Partner partner = Partner.register("Tom", "male", "1990/01/02", "en", "female");
        partner.howlForAWoman();
        String roomId = awaitChallenge().getId();
        // The app is offline while the partner removes it from the room.
        service.stopService();
        // The partner's DELETE takes the app's user out of the room while the app is offline, so
        // only the home's next start can notice.
        partner.delete("/rooms/" + roomId + "/members/" + service.getMe().getUserId());

        Robolectric.buildActivity(MainActivity.class).setup();
        // The room must be dropped from local storage, not just hidden.
        await("room gone", () -> service.getRoomManager().getRoom(roomId, false) == null);
    }

    @Test
    public void aChallengeOpenedBeforeItsHowlFetchesIt() throws Exception {
        signUp("Uli");
        Partner partner = Partner.register("Val", "male", "1990/01/02", "en", "female");
        service.stopService();
        // The room id comes from the answer to the howl, before the app has any record of the
        // room.
        String roomId = partner.howlForAWoman().getJSONObject("room").getString("id");
        // The room-created push opens the room before the app has heard of it.
        Intent open = tap(push(parseData(alert("rc", "A new chat").put("r", roomId))));
        driveFramesByTheClock();
        Robolectric.buildActivity(MessageActivity.class, open).setup();
        // Exactly one first_message fetch and one stored message show that the howl was fetched
        // once and not twice.
        await("howl fetched", () -> service.getMessageManager().getMessages(roomId).size() == 1
                && TestBackend.linesWith("GET /v4.0/rooms/" + roomId + "/first_message") == 1);
    }
}
