/*
 * Tests the chat screen, MessageActivity, as a set of states: NormalState, RecordingState,
 * PlaybackState, WaitingMessageState, TextState, TextDetailState and PhotoState. The tests check
 * these states after clicks, touches, sensor events and back presses. A room comes either from a
 * partner's howl at the user (challengedBy) or from the user's own howl answered by the partner
 * (myHowlTo). The partner then acts through the backend's HTTP routes, and awaitPartnerGets polls
 * the partner's event list to confirm what the app sent. skipLessons marks the coach marks done in
 * shared preferences wherever they would block the action under test. The Gallery provider answers
 * the image picker's query in the photo-picking test.
 */
package com.obletec.howler.ui.message;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.message.Message;
import com.obletec.howler.room.Room;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.ProfileFragment;
import com.obletec.howler.ui.lesson.LessonSeries;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.ui.widget.PhotoButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen, in a room with a partner driven through the stand-in.
 */
public class ChatTest extends AppTestCase {
    /**
     * Set by challengedBy or myHowlTo. Every helper that uses it needs one of those two to run
     * first, or it meets null.
     */
    private Partner partner;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Runs before every test, before any activity is built.
     */
    @Before
    public void hostFrames() {
        driveFramesByTheClock();
    }

    /** I sign up, the partner howls at me, and the challenge room arrives. */
    private Room challengedBy(String name) throws Exception {
        // The user signs up before the partner registers, and the partner's howl then brings the
        // challenge room that awaitChallenge returns.
        signUp("Ann");
        partner = Partner.register(name, "male", "1990/01/02", "en", "female");
        partner.howlForAWoman();
        return awaitChallenge();
    }

    /** I sign up and howl; the partner is the one who fits, so my room with him arrives. */
    private Room myHowlTo(String name) throws Exception {
        signUp("Ann");
        partner = Partner.register(name, "male", "1990/01/02", "en", "female");
        // The user's howl for a man reaches the partner registered just before it. The room
        // arrives once the match is done, and it is the only room, so index 0 is used.
        howlForAMan();
        await("my room", () -> service.getRoomManager().getRooms().size() == 1);
        return service.getRoomManager().getRooms().get(0);
    }

    /**
     * Polls the partner's events for a message_arrive of the given type. partnerMessageTypes
     * throws checked exceptions, so they are wrapped unchecked, since the await condition cannot
     * throw them.
     */
    private void awaitPartnerGets(String type) {
        await(type + " at the partner", () -> {
            try {
                return partnerMessageTypes().contains(type);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Posts, as the partner, an audio message to the room with a duration of 1500 ms in its
     * metadata and the app's bundled sticker mp3 as the audio file part.
     */
    private void partnerSendsAudio(Room room) throws Exception {
        partner.postWithFiles("/messages", new JSONObject().put("to", room.getId()).put("type", "audio")
                        .put("metadata", new JSONObject().put("duration", 1500)),
                Collections.singletonMap("audio", Files.readAllBytes(new File("src/main/assets/stickers/wow/wow.mp3").toPath())));
    }

    /** Marks every coach mark as skipped, for the jobs that the lessons would hold up. */
    private void skipLessons() {
        // Sets each LessonSeries key to true in shared preferences, which marks every lesson as
        // already done.
        for (LessonSeries series : LessonSeries.values()) {
            service.getProvider().getSharedPreferences().put(series.getKey(), true);
        }
    }

    /**
     * Opens the chat for a room by passing its id in the ROOM_ID extra.
     */
    private static MessageActivity open(Room room) {
        return Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra(MessageActivity.ROOM_ID, room.getId()))
                .setup().get();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Message i sits at adapter position i + 1, one place after a leading row. The 100 ms idle
     * lets the list lay out. findViewHolderForAdapterPosition returns null for a position that has
     * no laid-out view, which here would throw NullPointerException.
     */
    private static View bubble(MessageActivity activity, int index) {
        RecyclerView list = activity.getRecyclerView();
        idleFor(100);
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    /**
     * Takes every event from index 0 on, keeps the message_arrive ones, and maps each to its
     * message's type. optString returns an empty string for a missing field, so malformed events
     * are skipped without throwing.
     */
    private List<String> partnerMessageTypes() throws Exception {
        return partner.events(0).stream().filter(e -> e.optString("type").equals("message_arrive"))
                .map(e -> e.optJSONObject("message").optString("type")).toList();
    }

    @Test
    public void aHowlOpenedFromTheHomeIsHeardFirstThenAnsweredByVoice() throws Exception {
        Room room = challengedBy("Bob");
        // The home is built after the challenge has arrived, and the row is polled with layout
        // forced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView challenges = (RecyclerView) main.findViewById(R.id.lv_room_list);
        await("row", () -> {
            challenges.measure(0, 0);
            challenges.layout(0, 0, 1080, 1920);
            return challenges.getChildCount() == 1;
        });
        // Tapping the challenge row queues MessageActivity with the room's id, and that intent is
        // used to build the chat.
        challenges.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(room.getId(), started.getStringExtra(MessageActivity.ROOM_ID));
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, started).setup().get();

        // Recording before the howl has been heard is refused with should_listen_first, and the
        // state stays Normal.
        chat.getRecordButton().performClick();
        assertEquals(chat.getString(R.string.should_listen_first), ShadowToast.getTextOfLatestToast());
        assertTrue(chat.getCurrentState() instanceof NormalState);

        // Tapping the howl's audio bubble starts playback. Once it has played, the unread count
        // drops to 0 and the screen moves to Waiting, with the looper idled in each poll so
        // playback can progress.
        bubble(chat, 0).findViewById(R.id.audio_layout).performClick();
        assertTrue(chat.getCurrentState() instanceof PlaybackState);
        await("played", () -> service.getMessageManager().getUnreadMessageCount(room.getId()) == 0);
        await("waiting", () -> {
            idleFor(100);
            return chat.getCurrentState() instanceof WaitingMessageState;
        });

        // Recording is now allowed. Two seconds of recording are sent, and the partner receives an
        // audio message.
        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof RecordingState);
        idleFor(2000);
        chat.sendButton.performClick();
        awaitPartnerGets("audio");
        // Going back after a send puts is_sent_message = true in the result intent.
        chat.onBackPressed();
        assertTrue(shadowOf(chat).getResultIntent().getBooleanExtra("is_sent_message", false));
    }

    @Test
    public void aTypedTextIsSentAndOpensFullScreen() throws Exception {
        // In a room from myHowlTo, message 0 is the user's howl, so the text sent here is message
        // 1.
        MessageActivity chat = open(myHowlTo("Cal"));
        chat.getTextInputEditText().performClick();
        assertTrue(chat.getCurrentState() instanceof TextState);
        chat.getTextInputEditText().setText("hello Cal");
        chat.getSendTextButton().performClick();
        awaitPartnerGets("text");
        // The input field is emptied after the send.
        assertEquals("", chat.getTextInputEditText().getText().toString());

        // Tapping the text bubble opens TextDetailFragment with the text. The close button removes
        // the fragment and returns the screen to Normal.
        bubble(chat, 1).findViewById(R.id.text_layout).performClick();
        idleFor(100);
        assertTrue(chat.getCurrentState() instanceof TextDetailState);
        assertEquals("hello Cal", ((TextView) chat.findViewById(R.id.content_text_view)).getText().toString());
        chat.findViewById(R.id.close_button).performClick();
        idleFor(100);
        assertTrue(chat.getCurrentState() instanceof NormalState);
        assertNull(chat.getSupportFragmentManager().findFragmentByTag(TextDetailFragment.TAG));
    }

    @Test
    public void aStickerSwipedUpFromThePanelIsSent() throws Exception {
        MessageActivity chat = open(myHowlTo("Dan"));
        // The sticker panel is shown only after recording starts.
        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof RecordingState);
        ViewGroup row = (ViewGroup) chat.findViewById(R.id.effect_content_linear_layout);
        ImageButton sticker = (ImageButton) row.getChildAt(0);
        await("sticker image", () -> sticker.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // The touch goes down at y 200 and moves to y 20 within 50 ms, a 180 px upward swipe. The
        // swipe sends the sticker, ends recording and returns the screen to Normal.
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 20, 0));
        idleFor(2000);
        awaitPartnerGets("sticker");
        assertTrue(chat.getCurrentState() instanceof NormalState);
    }

    @Test
    public void aCameraPhotoWithAVoiceNoteIsSent() throws Exception {
        MessageActivity chat = open(myHowlTo("Eli"));
        // The photo button enters PhotoState, and take_photo_button captures. Each later
        // photo-button press then moves the flow on: first to the RECORD state, then starting a
        // voice note, and 1500 ms later sending the photo.
        chat.getPhotoButton().performClick();
        assertTrue(chat.getCurrentState() instanceof PhotoState);
        idleFor(500);
        chat.findViewById(R.id.take_photo_button).performClick();
        idleFor(500);
        chat.getPhotoButton().performClick();
        await("photo taken", () -> chat.getPhotoButton().getState() == PhotoButton.State.RECORD);
        chat.getPhotoButton().performClick();
        idleFor(1500);
        chat.getPhotoButton().performClick();
        awaitPartnerGets("photo");
        assertTrue(chat.getCurrentState() instanceof NormalState);
    }

    @Test
    public void raisingThePhonePlaysTheUnreadInTurnThenANewAudioPlaysByItself() throws Exception {
        Room room = challengedBy("Fay");
        // Two unread messages now exist: the challenge howl and this audio.
        partnerSendsAudio(room);
        await("two unread", () -> service.getMessageManager().getUnreadMessageCount(room.getId()) == 2);
        // Lessons are skipped so that no coach mark intercepts the sensor-driven playback.
        skipLessons();
        MessageActivity chat = open(room);

        // The phone moves, then the proximity sensor reads near.
        chat.getProximityListener().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.8f}).build());
        chat.getProximityListener().onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[] {0}).build());
        // Near the ear, playback starts and black_screen_view covers the screen.
        assertTrue(chat.getCurrentState() instanceof PlaybackState);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.black_screen_view).getVisibility());
        // Both unread messages play one after the other without any further input, then the screen
        // waits.
        await("both heard, then waiting", () -> {
            idleFor(100);
            return service.getMessageManager().getUnreadMessageCount(room.getId()) == 0
                    && chat.getCurrentState() instanceof WaitingMessageState;
        });

        // An audio that arrives while the screen is waiting plays by itself. That makes three
        // messages with no unread left.
        partnerSendsAudio(room);
        await("the new one heard", () -> {
            idleFor(100);
            return service.getMessageManager().getMessages(room.getId()).size() == 3
                    && service.getMessageManager().getUnreadMessageCount(room.getId()) == 0;
        });
    }

    @Test
    public void aPartnersRequestCanBeIgnoredOrAcceptedAndAcceptingConnectsBoth() throws Exception {
        Room room = myHowlTo("Gus");
        MessageActivity chat = open(room);
        // The connection request is addressed to the user for this room and is posted by the
        // partner.
        JSONObject request = new JSONObject().put("to", service.getMe().getUserId()).put("room_id", room.getId());
        partner.post("/connections", request);
        await("request shown", () -> chat.findViewById(R.id.fragment_ignore_invitation_button) != null);
        assertTrue(((TextView) chat.findViewById(R.id.fragment_accept_invitation_text)).getText().toString().contains("Gus"));
        // Ignoring removes the invitation views. The partner can then post the same request again,
        // and it is shown again.
        chat.findViewById(R.id.fragment_ignore_invitation_button).performClick();
        idleFor(100);
        assertNull(chat.findViewById(R.id.fragment_ignore_invitation_button));

        partner.post("/connections", request);
        await("asked again", () -> chat.findViewById(R.id.fragment_accept_invitation_button) != null);
        chat.findViewById(R.id.fragment_accept_invitation_button).performClick();
        // Accepting marks the room connected and removes the invitation. The partner's /me then
        // includes the user's id.
        await("connected", () -> service.getRoomManager().isRoomConnected(room)
                && chat.findViewById(R.id.fragment_accept_invitation_button) == null);
        assertTrue(partner.get("/me").toString().contains(service.getMe().getUserId()));

        // The connected snackbar opens the room.
        await("snackbar", () -> chat.findViewById(R.id.snackbar_action) != null);
        // The snackbar action starts MessageActivity for this room.
        chat.findViewById(R.id.snackbar_action).performClick();
        assertEquals(room.getId(), shadowOf(chat).getNextStartedActivity().getStringExtra(MessageActivity.ROOM_ID));
    }

    @Test
    public void overTheUnconnectedQuotaRecordingAsksToConnect() throws Exception {
        Room room = myHowlTo("Hal");
        // Sends LIMIT − 1 texts, which with the user's howl gives LIMIT messages of the user's
        // own. With a limit of 5, for example, that is 4 texts plus the howl.
        for (int i = 1; i < MessageActivity.UNCONNECTED_MESSAGE_LIMIT; i++) {
            service.getMessageManager().sendTextMessage("text " + i, room);
        }
        skipLessons();
        MessageActivity chat = open(room);
        chat.getRecordButton().performClick();
        // Over the quota, a record press is refused: the state stays Normal and the connection
        // hint dialog opens.
        assertTrue(chat.getCurrentState() instanceof NormalState);
        MaterialDialog hint = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.connection_hint_title), hint.getTitleView().getText().toString());
        // The positive button sends a connection request. The dialog changes to the wait title,
        // the InvitationManager records the invitation, and the partner receives
        // request_connection.
        hint.getActionButton(DialogAction.POSITIVE).performClick();
        await("request sent", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                .equals(chat.getString(R.string.connection_wait_title))
                && service.getInvitationManager().hasInvitationToUser(partner.id));
        assertTrue(partner.events(0).toString().contains("request_connection"));

        ShadowDialog.getLatestDialog().dismiss();
        // Once a request is pending, a record press shows the wait dialog rather than the hint.
        chat.getRecordButton().performClick();
        assertEquals(chat.getString(R.string.connection_wait_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void aKickedMemberIsToldSoOnRecordAndOnBack() throws Exception {
        Room room = challengedBy("Ivo");
        // The partner removes the user from the room's members on the server. The room stays in
        // RoomManager but reports isKicked for the user.
        partner.delete("/rooms/" + room.getId() + "/members/" + service.getMe().getUserId());
        await("kicked", () -> service.getRoomManager().getRoom(room.getId(), false).isKicked(service.getMe()));
        // Marking the howl read takes the listen-first refusal out of the way, so the record press
        // reaches the kicked dialog.
        service.getMessageManager().markAllMessagesRead(room.getId());
        await("read", () -> service.getMessageManager().getUnreadMessageCount(room.getId()) == 0);
        skipLessons();
        MessageActivity chat = open(room);
        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof NormalState);
        assertEquals(chat.getString(R.string.kicked_dialog_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        chat.onBackPressed();
        // Back does not finish the screen while the user is kicked. A dialog shows again instead.
        assertFalse(chat.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theMenuShowsThePartnersCardReportsAndLeaves() throws Exception {
        Room room = myHowlTo("Jon");
        skipLessons();
        MessageActivity chat = open(room);
        // The profile card is found by ProfileFragment's simple class name used as its tag, and it
        // shows the partner's name.
        shadowOf(chat).clickMenuItem(R.id.action_profile);
        idleFor(100);
        ProfileFragment card = (ProfileFragment) chat.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getSimpleName());
        assertEquals("Jon", ((TextView) card.getView().findViewById(R.id.name_text_view)).getText().toString());
        card.dismiss();

        shadowOf(chat).clickMenuItem(R.id.action_report_harass);
        // Reporting is asynchronous. The report_sent toast confirms it.
        await("reported", () -> chat.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(chat).clickMenuItem(R.id.action_leave);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the leave finishes the screen and removes the room from RoomManager.
        await("left", () -> chat.isFinishing() && service.getRoomManager().getRoom(room.getId(), false) == null);
        assertNull(service.getRoomManager().getRoom(room.getId(), false));
    }

    @Test
    public void eachCoachMarkShowsUntilDoneAndNotAgain() throws Exception {
        // Lessons are not skipped here, so a LessonOverlay is the last child of main_layout.
        Room room = myHowlTo("Kai");
        MessageActivity chat = open(room);
        ViewGroup main = (ViewGroup) chat.findViewById(R.id.main_layout);
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof LessonOverlay);
        long now = SystemClock.uptimeMillis();
        // A touch on the message list completes the click-message lesson. An overlay is still on
        // top, and the record press then starts recording.
        chat.getRecyclerView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The click-message lesson is done; the record lesson follows.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof LessonOverlay);
        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof RecordingState);

        // Opening the room again shows an overlay with the tutorial_message_play_desc text.
        MessageActivity again = open(room);
        ViewGroup mainAgain = (ViewGroup) again.findViewById(R.id.main_layout);
        LessonOverlay overlay = (LessonOverlay) mainAgain.getChildAt(mainAgain.getChildCount() - 1);
        assertEquals(again.getString(R.string.tutorial_message_play_desc),
                ((TextView) overlay.findViewById(R.id.desc_text_view)).getText().toString());
    }

    @Test
    public void theStickerLessonsHandStopsOnceItsOkIsTapped() throws Exception {
        Room room = myHowlTo("Pam");
        // Five texts plus the howl make six messages sent by the user, which the await counts.
        // Then only the SoundSticker lesson is left not done.
        for (int i = 1; i <= 5; i++) {
            service.getMessageManager().sendTextMessage("text " + i, room);
        }
        await("six of mine", () -> service.getMessageManager().getSentMessageCount(service.getMe().getUserId()) == 6);
        skipLessons();
        service.getProvider().getSharedPreferences().put(LessonSeries.SoundSticker.getKey(), false);
        MessageActivity chat = open(room);
        // The record press opens the sticker lesson, whose hand is checked after 3 s of looper
        // time.
        chat.getRecordButton().performClick();
        // Past the first round of the hand's drag, which then repeats by itself.
        idleFor(3000);
        View hand = chat.findViewById(R.id.iv_hand);
        assertTrue(stillMoves(hand));

        // Tapping ok stops the hand. After 2500 ms it no longer moves.
        chat.findViewById(R.id.ok_button).performClick();
        idleFor(2500);
        assertFalse(stillMoves(hand));
    }

    @Test
    public void backLeavesPhotoAndPlaybackForTheNormalStateAndThenTheScreen() throws Exception {
        Room room = challengedBy("Lev");
        skipLessons();
        MessageActivity chat = open(room);
        // Back from playback returns to Normal, back from PhotoState returns to Normal, and a
        // third back finishes the screen with no result intent, since nothing was sent.
        bubble(chat, 0).findViewById(R.id.audio_layout).performClick();
        await("playing", () -> chat.audioPlayer.isPlaying());
        chat.onBackPressed();
        assertTrue(chat.getCurrentState() instanceof NormalState);

        chat.getPhotoButton().performClick();
        assertTrue(chat.getCurrentState() instanceof PhotoState);
        chat.onBackPressed();
        assertTrue(chat.getCurrentState() instanceof NormalState);

        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        assertNull(shadowOf(chat).getResultIntent());
    }

    /** The gallery: answers the picked image's file path, as the media store does, or no row without one. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the test sets it before each pick and every instance of the provider reads
         * it. While it is null, query returns a cursor with the DATA column and no rows.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The single column is MediaStore.Images.Media.DATA, the file-path column that is read
            // from a media-store query.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Returns image/png for every uri. insert, delete and update below change nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Taps the camera-roll button, checks that ACTION_PICK was queued, and returns RESULT_OK with
     * a content uri under the gallery.test authority that Gallery is registered with.
     */
    private static void pickFromTheGallery(MessageActivity chat) {
        chat.findViewById(R.id.selected_camera_roll_button).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.test/images/1")));
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSentAndAPickWithNoRowShowsTheError() throws Exception {
        MessageActivity chat = open(myHowlTo("Ned"));
        File picked = new File(service.getProvider().getAudioFilePath(), "picked.png");
        Files.copy(new File("src/main/res/drawable/img_dialog_connect.png").toPath(), picked.toPath());
        // The path is cleared before registering, so the first pick finds no row.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");

        chat.getPhotoButton().performClick();
        pickFromTheGallery(chat);
        // A pick with no row ends in the cannot_save_image toast.
        assertEquals(chat.getString(R.string.cannot_save_image), ShadowToast.getTextOfLatestToast());
        Gallery.path = picked.getPath();
        pickFromTheGallery(chat);
        // With a path in the row, the picked image is loaded and the send button shows.
        assertEquals(View.VISIBLE, chat.sendButton.getVisibility());
        chat.sendButton.performClick();
        awaitPartnerGets("photo");
    }

    @Test
    public void photosOpenFullScreenSwipeAndPlayTheirVoice() throws Exception {
        Room room = myHowlTo("Oz");
        byte[] image = Files.readAllBytes(new File("src/main/res/drawable/img_dialog_connect.png").toPath());
        // The partner posts a photo with no voice, then a photo with voice. Together with the
        // user's howl that makes the three messages awaited below.
        partner.postWithFiles("/messages", new JSONObject().put("to", room.getId()).put("type", "photo")
                .put("metadata", new JSONObject().put("photo", new JSONObject())), Collections.singletonMap("photo", image));
        Map<String, byte[]> withVoice = new HashMap<>();
        withVoice.put("photo", image);
        withVoice.put("audio", Files.readAllBytes(new File("src/main/assets/stickers/wow/wow.mp3").toPath()));
        partner.postWithFiles("/messages", new JSONObject().put("to", room.getId()).put("type", "photo")
                .put("metadata", new JSONObject().put("photo", new JSONObject()).put("audio", new JSONObject().put("duration", 1500))), withVoice);
        await("photos", () -> service.getMessageManager().getMessages(room.getId()).size() == 3);
        skipLessons();
        service.getMessageManager().markAllMessagesRead(room.getId());
        await("read", () -> service.getMessageManager().getUnreadMessageCount(room.getId()) == 0);
        MessageActivity chat = open(room);

        // Bubble 1 is the first photo. Tapping it opens a pager over both photos, and because that
        // photo has no voice, its duration is hidden.
        bubble(chat, 1).findViewById(R.id.audio_layout).performClick();
        await("full screen", () -> chat.findViewById(R.id.image_view_pager) != null);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.image_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, chat.findViewById(R.id.message_duration_text_view).getVisibility());

        // Swipe left to the next photo; the host draws the frames that let the pager settle.
        long down = SystemClock.uptimeMillis();
        // The touch goes down at x 280, then moves left in steps of 24: 256, 232 and so on down to
        // 40. That is ten moves 16 ms apart, 240 px in total.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 280, 200, 0));
        for (int x = 256; x >= 40; x -= 24) {
            idleFor(16);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 40, 200, 0));
        // Sixty draws of the window onto a 320 by 470 bitmap, 16 ms apart (960 ms), give the pager
        // its frames to settle on item 1.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            chat.getWindow().getDecorView().draw(screen);
        }
        assertEquals(1, pager.getCurrentItem());
        // The second photo's voice plays by itself and its duration shows. play_button switches
        // between PAUSING and PLAYING.
        await("its voice plays", () -> chat.remoteAudioPlayer.getCurrentState() == RemoteAudioPlayer.PlayerState.PLAYING);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.message_duration_text_view).getVisibility());
        chat.findViewById(R.id.play_button).performClick();
        assertEquals(RemoteAudioPlayer.PlayerState.PAUSING, chat.remoteAudioPlayer.getCurrentState());
        chat.findViewById(R.id.play_button).performClick();
        assertEquals(RemoteAudioPlayer.PlayerState.PLAYING, chat.remoteAudioPlayer.getCurrentState());

        chat.findViewById(R.id.done_button).performClick();
        idleFor(100);
        // done_button removes the full-screen photo fragment.
        assertNull(chat.getSupportFragmentManager().findFragmentByTag(PhotoDetailFragment.TAG));

        // A cell bound to my howl and then again to a photo hides the howl's duration.
        RecyclerView.ViewHolder cell = chat.getRecyclerView().getChildViewHolder(bubble(chat, 2));
        // Binding the cell by hand to adapter position 1 and then to position 2 reuses one view
        // across message kinds, as recycling would, with no scrolling.
        chat.getRecyclerView().getAdapter().onBindViewHolder(cell, 1);
        chat.getRecyclerView().getAdapter().onBindViewHolder(cell, 2);
        assertEquals(View.INVISIBLE, cell.itemView.findViewById(R.id.message_duration).getVisibility());
    }
}
