package com.obletec.howler.ui.message;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.message.Message;
import com.obletec.howler.room.Room;
import com.obletec.howler.ui.MainActivity;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.user.Gender;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen, in a room with a partner driven through the stand-in.
 */
public class ChatTest extends AppTestCase {
    private Partner partner;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void driveFramesByTheClock() {
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** I sign up, the partner howls at me, and the challenge room arrives. */
    private Room challengedBy(String name) throws Exception {
        signUp("Ann");
        partner = Partner.register(name, "male", "1990/01/02", "en", "female");
        partner.postWithFiles("/matchings", new JSONObject().put("gender", "female").put("age_min", 18).put("age_max", 60)
                        .put("language", "en").put("message", new JSONObject().put("type", "audio")
                                .put("metadata", new JSONObject().put("duration", 2000))),
                Collections.singletonMap("file", Files.readAllBytes(new File("src/main/assets/stickers/dog/dog.mp3").toPath())));
        await("challenge", () -> service.getRoomManager().getChallengingRooms().size() == 1);
        return service.getRoomManager().getChallengingRooms().get(0);
    }

    /** I sign up and howl; the partner is the one who fits, so my room with him arrives. */
    private Room myHowlTo(String name) throws Exception {
        signUp("Ann");
        partner = Partner.register(name, "male", "1990/01/02", "en", "female");
        File howl = new File(service.getProvider().getAudioFilePath(), "howl.mp4");
        Files.copy(new File("src/main/assets/stickers/meow/meow.mp3").toPath(), howl.toPath());
        boolean[] matched = {false};
        service.getRoomManager().match(howl.getPath(), 3000, Gender.Male, 18, 60, "en", "US", error -> matched[0] = error == null);
        await("matched", () -> matched[0] && service.getRoomManager().getRooms().size() == 1);
        return service.getRoomManager().getRooms().get(0);
    }

    private void awaitPartnerGets(String type) {
        await(type + " at the partner", () -> {
            try {
                return partnerMessageTypes().contains(type);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static MessageActivity open(Room room) {
        return Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra(MessageActivity.ROOM_ID, room.getId()))
                .setup().get();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View bubble(MessageActivity activity, int index) {
        RecyclerView list = activity.getRecyclerView();
        idleFor(100);
        return list.findViewHolderForAdapterPosition(index + 1).itemView;
    }

    private List<String> partnerMessageTypes() throws Exception {
        return partner.events(0).stream().filter(e -> e.optString("type").equals("message_arrive"))
                .map(e -> e.optJSONObject("message").optString("type")).toList();
    }

    @Test
    public void aHowlOpenedFromTheHomeIsHeardFirstThenAnsweredByVoice() throws Exception {
        Room room = challengedBy("Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView challenges = (RecyclerView) main.findViewById(R.id.lv_room_list);
        await("row", () -> {
            challenges.measure(0, 0);
            challenges.layout(0, 0, 1080, 1920);
            return challenges.getChildCount() == 1;
        });
        challenges.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(room.getId(), started.getStringExtra(MessageActivity.ROOM_ID));
        MessageActivity chat = Robolectric.buildActivity(MessageActivity.class, started).setup().get();

        chat.getRecordButton().performClick();
        assertEquals(chat.getString(R.string.should_listen_first), ShadowToast.getTextOfLatestToast());
        assertTrue(chat.getCurrentState() instanceof NormalState);

        bubble(chat, 0).findViewById(R.id.audio_layout).performClick();
        assertTrue(chat.getCurrentState() instanceof PlaybackState);
        await("played", () -> service.getMessageManager().getUnreadMessageCount(room.getId()) == 0);
        await("waiting", () -> {
            idleFor(100);
            return chat.getCurrentState() instanceof WaitingMessageState;
        });

        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof RecordingState);
        idleFor(2000);
        chat.sendButton.performClick();
        awaitPartnerGets("audio");
        chat.onBackPressed();
        assertTrue(shadowOf(chat).getResultIntent().getBooleanExtra("is_sent_message", false));
    }

    @Test
    public void aTypedTextIsSentAndOpensFullScreen() throws Exception {
        MessageActivity chat = open(myHowlTo("Cal"));
        chat.getTextInputEditText().performClick();
        assertTrue(chat.getCurrentState() instanceof TextState);
        chat.getTextInputEditText().setText("hello Cal");
        chat.getSendTextButton().performClick();
        awaitPartnerGets("text");
        assertEquals("", chat.getTextInputEditText().getText().toString());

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
        chat.getRecordButton().performClick();
        assertTrue(chat.getCurrentState() instanceof RecordingState);
        ViewGroup row = (ViewGroup) chat.findViewById(R.id.effect_content_linear_layout);
        ImageButton sticker = (ImageButton) row.getChildAt(0);
        await("sticker image", () -> sticker.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 200, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 20, 0));
        idleFor(2000);
        awaitPartnerGets("sticker");
        assertTrue(chat.getCurrentState() instanceof NormalState);
    }

    @Test
    public void aCameraPhotoWithAVoiceNoteIsSent() throws Exception {
        MessageActivity chat = open(myHowlTo("Eli"));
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
}
