/*
 * Drives the app's authenticator, room, message, invitation, report, event and audio managers
 * against the test backend, which is started once for the class. A second account, Partner, acts
 * through the backend's API and reads back the events it was sent. Most tests sign up through
 * AppTestCase and then wait with await, which idles the main looper. Callbacks record DONE or the
 * error in an AtomicReference, so one assertEquals tells success from failure. Several tests build
 * their own HttpClientImpl or WebSocketClientImpl, or run a local HttpServer, to check host and
 * certificate rules and the mapping of errors.
 */
package com.obletec.howler.backend;

import com.obletec.howler.AppTestCase;
import com.obletec.howler.HowlerService;
import com.obletec.howler.ReportManager;
import com.obletec.howler.lib.WebSocketClientImpl;
import com.obletec.howler.lib.http.HttpClientImpl;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomMember;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.WebSocketError;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.Gender;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs that the app's managers do against the backend stand-in, with a partner driven through
 * the stand-in's API.
 */
public class BackendJobsTest extends AppTestCase {
    /**
     * A null error is recorded as DONE, so an await that waits for a non-null value also ends on
     * success.
     */
    private static final Object DONE = new Object();
    /**
     * App version 1.0 is one the backend accepts; forceUpdateErrorReachesTheListeners sends 0.9 to
     * be refused.
     */
    private static final String USER_AGENT = "Howler/1.0 (Linux; Android 15; Device robolectric; Language en)";

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    private static Partner man(String name) throws Exception {
        // A man born 1990 who accepts women fits the app's sign-up, a woman seeking men aged 18 to
        // 60, so his howl reaches the app and hers reaches him.
        return Partner.register(name, "male", "1990/01/02", "en", "female");
    }

    private File recording(String name) throws Exception {
        File file = new File(service.getProvider().getAudioFilePath(), name);
        // The bundled mp3 is copied under the given name into the app's audio folder, even when
        // that name ends in .mp4.
        Files.copy(new File("src/main/assets/stickers/meow/meow.mp3").toPath(), file.toPath());
        return file;
    }

    /** The partner howls and the app, the only woman who fits, gets the challenge. */
    private Room challengeFrom(Partner partner) throws Exception {
        partner.howlForAWoman();
        return awaitChallenge();
    }

    private static List<JSONObject> events(Partner partner, String type) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : partner.events(0)) {
            // Keeps only the partner's events whose type field equals the one asked for.
            if (event.getString("type").equals(type)) {
                events.add(event);
            }
        }
        return events;
    }

    private static JSONObject textFrom(Partner partner, String roomId, String text) throws Exception {
        // client_id takes System.nanoTime, so texts sent one after another have different ids. The
        // empty map means the message carries no files.
        return partner.postWithFiles("/messages", new JSONObject().put("client_id", "p" + System.nanoTime())
                .put("type", "text").put("to", roomId).put("metadata", new JSONObject().put("text", text)), Collections.emptyMap());
    }

    @Test
    public void signUpKeepsTheTokenStoresMeAndOpensTheSocket() {
        String id = signUp("Ann");
        assertTrue(service.getAuthenticator().isLoggedIn());
        assertEquals(id, service.getMeUser().getId());
        assertEquals(Gender.Female, service.getMe().getGender());
        assertEquals(Gender.Male, service.getMe().getAcceptGender());
    }

    @Test
    public void signInByMigrationKeyOrRefuseAnUnknownKey() throws Exception {
        Partner account = man("Bob");
        AtomicReference<Exception> wrong = new AtomicReference<>();
        AtomicReference<Object> right = new AtomicReference<>();
        // An unknown key ends with an error and leaves the app signed out; the partner's migration
        // key then signs the app in as the partner's account, and the socket connects.
        service.getAuthenticator().registerByToken("no-such-key", error -> wrong.set(error));
        await("refusal", () -> wrong.get() != null);
        assertFalse(service.getAuthenticator().isLoggedIn());

        service.getAuthenticator().registerByToken(TestBackend.migrationKeyOf(account.id),
                error -> right.set(error == null ? DONE : error));
        await("sign-in", () -> right.get() != null);
        assertEquals(DONE, right.get());
        assertEquals(account.id, service.getMe().getUserId());
        awaitSocket();
    }

    @Test
    public void aHowlIsMatchedAndThePartnerGetsTheRoomAndMessage() throws Exception {
        Partner partner = man("Carl");
        signUp("Dora");
        howlForAMan();

        // The howl yields one matching room whose other member is the partner, holding my audio of
        // 3000 ms; the partner has been sent room_create and message_arrive with the same room and
        // message ids.
        assertEquals(1, service.getRoomManager().getMatchingRoomCount());
        Room room = service.getRoomManager().getRooms().get(0);
        assertEquals(partner.id, room.getOtherMemberId(service.getMe()));
        AudioMessage message = (AudioMessage) service.getMessageManager().getLastMessageInRoom(room.getId());
        assertTrue(message.isMyMessage(service.getMe()));
        assertEquals(Long.valueOf(3000), message.getDuration());

        assertEquals(room.getId(), events(partner, "room_create").get(0).getJSONObject("room").getString("id"));
        assertEquals(message.getId(), events(partner, "message_arrive").get(0).getJSONObject("message").getString("id"));
    }

    @Test
    public void aChallengeArrivesOverTheSocketAndItsAudioIsCached() throws Exception {
        signUp("Eve");
        Partner partner = man("Finn");
        Room room = challengeFrom(partner);
        AudioMessage howl = (AudioMessage) service.getMessageManager().getLastMessageInRoom(room.getId());
        assertEquals(partner.id, howl.getSenderUserId());
        assertFalse(howl.isRead());
        // The audio is cached in the audio folder under the message id plus ".mp4"; await waits
        // until that file has content.
        File cached = new File(service.getProvider().getAudioFilePath(), howl.getId() + ".mp4");
        await("cached audio", () -> cached.length() > 0);
    }

    @Test
    public void repliesOfEveryTypeAreSentThroughTheTaskQueueAndReachThePartner() throws Exception {
        signUp("Gina");
        Partner partner = man("Hal");
        Room room = challengeFrom(partner);

        List<Message> sent = new ArrayList<>();
        sent.add(service.getMessageManager().sendTextMessage("hello", room));
        sent.add(service.getMessageManager().sendAudioMessage(recording("reply.mp4").getPath(), 1500, room));
        File photo = new File(service.getProvider().getAudioFilePath(), "photo.png");
        Files.copy(new File("src/main/res/drawable/avatar_f.png").toPath(), photo.toPath());
        sent.add(service.getMessageManager().sendPhotoMessage(photo.getPath(), recording("note.mp4").getPath(), 1200, room));
        sent.add(service.getMessageManager().sendStickerMessage(service.getStickerManager().getStickerById("kiss"), room));

        // Each message is read back by its local entity id until it is marked sent, one after
        // another in the order sent.
        for (Message message : sent) {
            await("sent " + message.getType(), () -> service.getMessageManager().getMessage(message.getEntityId()).isSent());
        }
        Map<String, JSONObject> received = new HashMap<>();
        for (JSONObject event : events(partner, "message_arrive")) {
            JSONObject message = event.getJSONObject("message");
            received.put(message.getString("type"), message.getJSONObject("metadata"));
        }
        // Messages are keyed by type, so four keys show that each of the four types arrived.
        // Audio, both for the reply and inside the photo, is sent as an https URL after upload,
        // and the photo's local path stays out of what the partner receives.
        assertEquals(4, received.size());
        assertEquals("hello", received.get("text").getString("text"));
        assertTrue(received.get("audio").getString("url").startsWith("https://"));
        assertFalse(received.get("photo").getJSONObject("photo").has("photo_local_path"));
        assertTrue(received.get("photo").getJSONObject("audio").getString("url").startsWith("https://"));
        assertEquals("kiss", received.get("sticker").getString("sticker_id"));

        // The stored photo message keeps both its remote URL and the local path it was sent from,
        // and the room now counts among the chatting rooms.
        PhotoMessage stored = (PhotoMessage) service.getMessageManager().getMessage(sent.get(2).getEntityId());
        assertTrue(stored.getPhotoUrl().startsWith("https://"));
        assertEquals(photo.getPath(), stored.getLocalPhotoPath());
        assertTrue(service.getRoomManager().getChattingRooms().contains(room));
        assertTrue(service.getMessageManager().getMessage(sent.get(0).getEntityId()) instanceof TextMessage);
        assertTrue(service.getMessageManager().getMessage(sent.get(3).getEntityId()) instanceof StickerMessage);
    }

    @Test
    public void askingEachOtherToConnectMakesBothContacts() throws Exception {
        String me = signUp("Ivy");
        Partner partner = man("Jon");
        Room room = challengeFrom(partner);

        // The partner asks first; once that request is seen, the app's invitation back completes
        // the pair. The partner then gets one contact_update and the room counts as connected.
        partner.post("/connections", new JSONObject().put("to", me).put("room_id", room.getId()));
        await("request", () -> service.getInvitationManager().hasInvitationFromUser(partner.id));

        AtomicReference<Object> result = new AtomicReference<>();
        service.getInvitationManager().sendInvitation(partner.id, room.getId(), (error, invitation) -> result.set(error == null ? DONE : error));
        await("invitation", () -> result.get() != null);
        assertEquals(DONE, result.get());
        await("contact", () -> service.getMe().getContact(partner.id) != null);
        assertEquals(1, events(partner, "contact_update").size());
        assertTrue(service.getRoomManager().isRoomConnected(room));
    }

    @Test
    public void leavingAndReportingARoomReachTheStandIn() throws Exception {
        signUp("Kim");
        Partner partner = man("Lou");
        Room room = challengeFrom(partner);

        AtomicReference<Object> reported = new AtomicReference<>();
        // The report must finish without an error before the room is left; after leaving, the room
        // disappears locally, the backend room keeps one member, and the partner gets one
        // room_update.
        service.getReportManager().reportRoom(room, ReportManager.ReportType.HARASS, error -> reported.set(error == null ? DONE : error));
        await("report", () -> reported.get() != null);
        assertEquals(DONE, reported.get());

        AtomicReference<Object> left = new AtomicReference<>();
        service.getRoomManager().leaveRoom(room.getId(), (error, roomId) -> left.set(error == null ? DONE : error));
        await("leave", () -> left.get() != null);
        assertEquals(DONE, left.get());
        await("room gone", () -> service.getRoomManager().getRoom(room.getId(), false) == null);
        assertEquals(1, partner.get("/rooms/" + room.getId()).getJSONArray("members").length());
        assertEquals(1, events(partner, "room_update").size());
    }

    @Test
    public void eventsMissedWhileClosedArriveBySyncAndOnReconnect() throws Exception {
        signUp("Mia");
        Partner partner = man("Ned");
        Room room = challengeFrom(partner);
        // With the service stopped, the partner's text is missed live; sync fetches it, so the
        // room holds the howl and the text. Stopping again, sending a second text and restarting
        // must bring the count to 3 without a sync call.
        service.stopService();

        textFrom(partner, room.getId(), "while you were away");
        AtomicReference<Object> synced = new AtomicReference<>();
        service.getEventReceiver().sync(error -> synced.set(error == null ? DONE : error));
        await("sync", () -> synced.get() != null);
        assertEquals(DONE, synced.get());
        assertEquals(2, service.getMessageManager().getMessages(room.getId()).size());

        service.stopService();
        textFrom(partner, room.getId(), "and again");
        service.startService();
        await("reconnect", () -> service.getMessageManager().getMessages(room.getId()).size() == 3);
    }

    @Test
    public void errorPathsNoTokenGoneRoomAndAMessageToARoomILeft() throws Exception {
        String me = signUp("Ona");
        Partner partner = man("Pat");
        Room room = challengeFrom(partner);

        AtomicReference<HttpException> noToken = new AtomicReference<>();
        // With the session cleared, the request goes without a token and fails with 401; the
        // session is then put back for the rest of the test.
        service.getHttpClient().setSession(null);
        service.getHttpClient().get("/me", null, (error, response) -> noToken.set(error));
        await("401", () -> noToken.get() != null);
        assertEquals(401, noToken.get().getStatusCode());
        service.getHttpClient().setSession(service.getSession());

        // The partner, who owns the room, removes me while my socket is closed.
        service.stopService();
        partner.delete("/rooms/" + room.getId() + "/members/" + me);
        Message text = service.getMessageManager().sendTextMessage("anyone?", room);
        await("kicked", () -> !hasMember(service.getRoomManager().getRoom(room.getId(), false), me));
        assertFalse(service.getMessageManager().getMessage(text.getEntityId()).isSent());

        AtomicReference<Object> left = new AtomicReference<>();
        // Here success records the room id from the callback rather than DONE, so the assertion
        // checks that the callback returns the room that was left.
        service.getRoomManager().leaveRoom(room.getId(), (error, roomId) -> left.set(error == null ? roomId : error));
        await("leave", () -> left.get() != null);
        assertEquals(room.getId(), left.get());
        await("room gone", () -> service.getRoomManager().getRoom(room.getId(), false) == null);
    }

    @Test
    public void theSocketOpensOnlyToAServerWhoseCertificateNamesItsHost() {
        signUp("Rita");
        AtomicReference<String> outcome = new AtomicReference<>();
        WebSocketClientImpl socket = new WebSocketClientImpl(USER_AGENT);
        socket.setListener(new WebSocketClient.WebSocketClientListener() {
            @Override
            public void onOpen() {
                // compareAndSet keeps the first outcome, so a close that follows an error does not
                // overwrite it.
                outcome.compareAndSet(null, "open");
            }

            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onError(WebSocketError error) {
                outcome.compareAndSet(null, "refused");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                outcome.compareAndSet(null, "refused");
            }
        });
        // The stand-in's certificate names ws.chat.example, where the app's own socket opened, and
        // not the address it listens on.
        socket.connectWithURL("wss://127.0.0.3/ws/v4.0?access_token=" + service.getSession().getAccessToken());
        await("the socket's outcome", () -> outcome.get() != null);
        socket.close();
        assertEquals("refused", outcome.get());
    }

    @Test
    public void anotherHostGetsNoTokenAndAnArrayForAnAnswerIsAnError() throws Exception {
        signUp("Sam");
        List<String> queries = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port. Every request is answered with a JSON array
        // and its raw query is recorded; String.valueOf turns an absent query into "null".
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
            byte[] body = "[]".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            String host = "http://127.0.0.1:" + other.getAddress().getPort();
            // Its path holds the app's domain, but the host is not the app's.
            service.getHttpClient().download(host + "/chat.example/clip.mp4", null,
                    new File(service.getProvider().getAudioFilePath(), "clip.mp4").getPath());
            await("the download", () -> queries.size() == 1);
            // A recorded "null" means the download went out with no query string, so no access
            // token was added for this host.
            assertEquals("null", queries.get(0));

            HttpClientImpl client = new HttpClientImpl(USER_AGENT);
            client.setBaseURL(host);
            AtomicReference<HttpException> error = new AtomicReference<>();
            client.get("/events", null, (e, response) -> error.set(e));
            await("the array's answer", () -> error.get() != null);
            // A JSON array with status 200 comes back as an HttpException that carries 200.
            assertEquals(200, error.get().getStatusCode());
        } finally {
            // stop(0) shuts the server down without waiting for exchanges still open.
            other.stop(0);
        }
    }

    @Test
    public void aFailedDownloadErrsOnlyTheItemPlayingAndFreesItsTag() throws Exception {
        signUp("Tia");
        RemoteAudioPlayer player = service.getRemoteAudioPlayer();
        List<RemoteAudioPlayer.PlayerState> states = new CopyOnWriteArrayList<>();
        player.addStateListener(states::add);
        String get = "GET /v4.0/files/gone.mp4";
        RemoteAudioPlayerItem gone = new RemoteAudioPlayerItem(HowlerService.API_URL_PRODUCTION + "/files/gone.mp4",
                new File(service.getProvider().getAudioFilePath(), "gone.mp4").getPath(), "gone");
        // The stand-in has no such file; its download fails after the player has stopped.
        player.play(gone, RemoteAudioPlayer.PlaybackSpeed.Normal);
        // Stopping straight after play means the download fails after playback ended, so no ERROR
        // state may follow.
        player.stop();
        // Each failed download frees the tag for the next prefetch.
        await("two prefetches after it", () -> {
            // cache runs on every poll of await; the condition waits until the backend has logged
            // 3 GETs for the file, the one from play and two from prefetches.
            player.cache(gone);
            return TestBackend.linesWith(get) == 3;
        });
        assertFalse(states.contains(RemoteAudioPlayer.PlayerState.ERROR));
        assertEquals(RemoteAudioPlayer.PlayerState.STOPPED, player.getCurrentState());
    }

    private static boolean hasMember(Room room, String userId) {
        for (RoomMember member : room.getMembers()) {
            if (member.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void forceUpdateErrorReachesTheListeners() {
        AtomicReference<Object> told = new AtomicReference<>();
        // The listener is added both to the service and to the separate client, so the service's
        // listeners get the force-update signal.
        HowlerService.ForceUpdateListener listener = () -> told.set(DONE);
        service.addForceUpdateListener(listener);
        // The stand-in answers 41000 to an app version older than it supports.
        HttpClientImpl old = new HttpClientImpl(
                "Howler/0.9 (Linux; Android 15; Device robolectric; Language en)");
        old.setBaseURL(HowlerService.API_URL_PRODUCTION);
        // The main-thread handler makes the client's callbacks run on the main looper, which await
        // idles.
        old.setMainThreadHandler(service.getProvider().getMainHandler());
        old.setForceUpdateListeners(java.util.Collections.singleton(listener));
        AtomicReference<HttpException> error = new AtomicReference<>();
        old.post("/users", new JSONObject(), null, (e, response) -> error.set(e), null);
        await("force update", () -> told.get() != null);
        // The backend refuses the older version with error code 41000, which the error passed to
        // the callback carries.
        assertEquals(41000, error.get().getErrorCode());
        assertNotNull(error.get());
    }
}
