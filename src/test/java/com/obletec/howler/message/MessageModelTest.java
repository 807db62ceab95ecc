/*
 * Tests the data model through the service that the application built at start. Rooms go in
 * through insertOrUpdateRoom and messages through messageArrived, as if they came from the server.
 * The tests then read back stored messages, unread counts and how rooms are grouped as challenges,
 * howls or chats. Helpers build the room, user and message JSON. The current user's id is set to
 * "me", so messages from "me" count as the user's own. The last tests cover a send task that ends
 * in error and the order in which the task manager runs tasks.
 */
package com.obletec.howler.message;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.obletec.howler.AppError;
import com.obletec.howler.AppTestCase;
import com.obletec.howler.HowlerService;
import com.obletec.howler.HowlerApplication;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.task.SendMessageTask;
import com.obletec.howler.task.Task;
import com.obletec.howler.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The data model through the HowlerService that the application builds at start.
 */
public class MessageModelTest extends AppTestCase {
    private MessageManager messages;
    private RoomManager rooms;

    @Before
    public void setUp() throws Exception {
        messages = service.getMessageManager();
        rooms = service.getRoomManager();
        // Messages from "me" then count as the user's own, and the tests show that these arrive
        // already read.
        service.getMe().setUserId("me");
    }

    /**
     * Every room is direct, with "me" as owner and "u2" as member, and both users are embedded.
     */
    private Room room(String id) throws Exception {
        JSONObject json = new JSONObject().put("id", id).put("type", "direct")
                .put("created_time", 1).put("modified_time", 1)
                .put("members", new JSONArray()
                        .put(new JSONObject().put("id", "me").put("role", "owner"))
                        .put(new JSONObject().put("id", "u2").put("role", "member")))
                .put("users", new JSONArray().put(user("me")).put(user("u2")));
        return rooms.insertOrUpdateRoom(json, false);
    }

    private static JSONObject user(String id) throws Exception {
        return new JSONObject().put("id", id).put("name", "name of " + id).put("status", "active")
                .put("gender", "female").put("created_time", 1).put("modified_time", 1);
    }

    /**
     * client_id is "c-" plus the id, which the tests later read back as the request id; created
     * and modified times are equal.
     */
    private static JSONObject message(String id, String type, String room, String from, long time, JSONObject meta) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("to", room).put("from", from)
                .put("client_id", "c-" + id).put("created_time", time).put("modified_time", time).put("metadata", meta);
    }

    private static JSONObject text(String text) throws Exception {
        return new JSONObject().put("text", text);
    }

    private static List<String> ids(List<Message> list) {
        List<String> ids = new ArrayList<>();
        for (Message message : list) {
            ids.add(message.getId());
        }
        return ids;
    }

    @Test
    public void theApplicationStartsWithItsBindingsAndTheBundledStickers() {
        // Fetching every binding whose type is in the app's own package builds each one, so a
        // binding that can't be built fails here.
        Injector injector = ((HowlerApplication) RuntimeEnvironment.getApplication()).getInjector();
        for (Key<?> key : injector.getBindings().keySet()) {
            if (key.getTypeLiteral().getRawType().getName().startsWith("com.obletec")) {
                assertNotNull(key.toString(), injector.getInstance(key));
            }
        }
        List<String> ids = new ArrayList<>();
        for (Sticker sticker : service.getStickerManager().getAllStickers()) {
            ids.add(sticker.getId());
            // The path is joined by plain concatenation, so the sticker directory path must end
            // with a separator.
            assertTrue(new File(service.getProvider().getStickerFilePath() + sticker.getCacheImageFileName()).isFile());
            assertTrue(new File(service.getProvider().getStickerFilePath() + sticker.getCacheAudioFileName()).isFile());
        }
        // The order of the bundled stickers is asserted too, not just that they are present.
        assertEquals(Arrays.asList("meow", "dog", "kiss", "wow", "applause"), ids);
    }

    @Test
    public void eachMessageTypeIsStoredWithItsMetaAndAnUnknownTypeIsRefused() throws Exception {
        room("r1");
        messages.messageArrived(message("m1", "text", "r1", "u2", 10, text("hi")));
        messages.messageArrived(message("m2", "sticker", "r1", "u2", 20, new JSONObject().put("sticker_id", "meow")));
        messages.messageArrived(message("m3", "audio", "r1", "me", 30,
                new JSONObject().put("duration", 2500).put("url", "https://api.chat.example/files/a.mp4")));
        messages.messageArrived(message("m4", "photo", "r1", "u2", 40, new JSONObject()
                .put("photo", new JSONObject().put("url", "https://p/1.jpg").put("thumbnail_url", "https://p/1_t.jpg"))));
        // An unknown type is neither stored nor thrown out of messageArrived, while the factory
        // below rejects it with an exception.
        messages.messageArrived(message("m5", "video", "r1", "u2", 50, text("?")));

        List<Message> stored = messages.getMessages("r1");
        assertEquals(Arrays.asList("m1", "m2", "m3", "m4"), ids(stored));
        assertEquals("hi", ((TextMessage) stored.get(0)).getText());
        assertEquals("u2", stored.get(0).getSenderUser().getId());
        assertEquals("c-m1", stored.get(0).getRequestId());
        assertEquals("Meow", ((StickerMessage) stored.get(1)).getSticker().getName());
        AudioMessage audio = (AudioMessage) stored.get(2);
        // The duration comes back as a Long.
        assertEquals(Long.valueOf(2500), audio.getDuration());
        assertEquals("https://api.chat.example/files/a.mp4", audio.getAudioUrl());
        assertTrue("my own message arrives read", audio.isRead());
        PhotoMessage photo = (PhotoMessage) stored.get(3);
        assertEquals("https://p/1_t.jpg", photo.getThumbnailUrl());
        assertFalse(photo.hasAudio());

        try {
            new MessageFactory().create(message("m5", "video", "r1", "u2", 50, text("?")));
            fail();
        } catch (InvalidMessageTypeException expected) {
        }
    }

    @Test
    public void unreadCountsLastOldestUnreadAndNextMessage() throws Exception {
        // Trace: r1 holds a from u2 at 10, b from me at 20 and c from u2 at 30; r2 holds d from u2
        // at 15. The unread messages are a, c and d, since b is my own and arrives read.
        room("r1");
        room("r2");
        messages.messageArrived(message("a", "text", "r1", "u2", 10, text("1")));
        messages.messageArrived(message("b", "text", "r1", "me", 20, text("2")));
        messages.messageArrived(message("c", "text", "r1", "u2", 30, text("3")));
        messages.messageArrived(message("d", "text", "r2", "u2", 15, text("4")));

        assertEquals(3, messages.getUnreadMessageCount());
        assertEquals(2, messages.getUnreadMessageCount("r1"));
        assertEquals(1, (int) messages.getUnreadCountForAllRooms().get("r2"));
        assertEquals("c", messages.getLastMessageInRoom("r1").getId());
        // After time 10, the read b is skipped, so c is the oldest unread; getNextMessageInRoom
        // skips nothing, so it returns b after 10 and null after the last message at 30.
        assertEquals("a", messages.getOldestUnreadMessageInRoom("r1", 0).getId());
        assertEquals("c", messages.getOldestUnreadMessageInRoom("r1", 10).getId());
        assertEquals("b", messages.getNextMessageInRoom("r1", 10).getId());
        assertNull(messages.getNextMessageInRoom("r1", 30));

        messages.markMessageRead(messages.getMessage("a"));
        assertEquals(1, messages.getUnreadMessageCount("r1"));
        messages.markAllMessagesRead("r2");
        // Only c is still unread; this is awaited because marking a whole room read finishes
        // asynchronously here.
        await("r2 read", () -> messages.getUnreadMessageCount(Arrays.asList("r1", "r2")) == 1);
        // Only b was sent by "me".
        assertEquals(1, messages.getSentMessageCount("me"));
    }

    @Test
    public void aRoomIsAChallengeUntilIReplyAndMyHowlWaitsForAMatch() throws Exception {
        Room challenge = room("r1");
        messages.messageArrived(message("a", "audio", "r1", "u2", 10, new JSONObject().put("duration", 1000)));
        Room howl = room("r2");
        messages.messageArrived(message("b", "audio", "r2", "me", 20, new JSONObject().put("duration", 1000)));

        // A room whose only message came from the other member is a challenge; a room holding only
        // my own howl is neither a challenge nor a chat, so the matching count is 1.
        assertTrue(rooms.isRoomChallenge(challenge));
        assertFalse(rooms.isRoomChallenge(howl));
        assertEquals(1, rooms.getMatchingRoomCount());
        assertEquals(Arrays.asList("r1"), roomIds(rooms.getChallengingRooms()));
        assertTrue(rooms.getChattingRooms().isEmpty());

        // My reply turns the challenge into a chatting room.
        messages.messageArrived(message("c", "text", "r1", "me", 30, text("hello")));
        assertFalse(rooms.isRoomChallenge(challenge));
        assertEquals(Arrays.asList("r1"), roomIds(rooms.getChattingRooms()));
        assertTrue(rooms.getChallengingRooms().isEmpty());
    }

    @Test
    public void aPhotoBeingSentHasALinkBeforeTheServerSignsOne() {
        PhotoMessage photo = new PhotoMessage("/sdcard/p.jpg", null, 0, "r1");
        String token = "?access_token=" + service.getSession().getAccessToken();
        // Even a local path gets the session token appended after "?".
        assertEquals(photo.getThumbnailUrl() + token, photo.getThumbnailUrlWithToken(service.getSession()));
    }

    @Test
    public void aTaskForAMissingMessageEndsWithAReadableErrorAndCancelsQuietly() {
        AtomicReference<Exception> error = new AtomicReference<>();
        // The task refers to a message that isn't stored, so it completes with an AppError instead
        // of sending anything.
        SendMessageTask task = new SendMessageTask(404);
        task.execute(service, (t, cancelled, e) -> error.set(e));
        assertEquals("Message null", ((AppError) error.get()).getLocalizedUserMessage());
        task.cancel();
        // Cancelling after the error leaves nothing to retry.
        assertFalse(task.needRetry());
    }

    /** A task that notes when it runs and ends only when the test says so. */
    private static class Step extends Task {
        final String name;
        final List<String> ran;

        Step(String name, int priority, List<String> ran) {
            this.name = name;
            this.ran = ran;
            setPriority(priority);
        }

        @Override
        public TaskType getTaskType() {
            return TaskType.SEND_MESSAGE;
        }

        @Override
        public JSONObject getTaskMeta() {
            return new JSONObject();
        }

        @Override
        public void execute(HowlerService service, TaskCompletedHandler handler) {
            ran.add(name);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void setError(HowlerService service, Exception e) {
        }
    }

    @Test
    public void aTaskAddedWhileAnotherRunsWaitsAndRunsOnceItEnds() {
        TaskManager tasks = service.getTaskManager();
        List<String> ran = new ArrayList<>();
        Step first = new Step("first", 5, ran);
        Step urgent = new Step("urgent", 1, ran);
        // The first task starts at once; the urgent one, though added with a different priority,
        // waits until first is reported done and then runs.
        tasks.add(first);
        tasks.add(urgent);
        tasks.onTaskCompleted(first, false, null);
        tasks.onTaskCompleted(urgent, false, null);
        // Completing urgent starts nothing more, so the list holds just the two runs in order.
        assertEquals(Arrays.asList("first", "urgent"), ran);
    }

    private static List<String> roomIds(List<Room> list) {
        List<String> ids = new ArrayList<>();
        for (Room room : list) {
            ids.add(room.getId());
        }
        return ids;
    }
}
