/*
 * Tests MatchingActivity: recording a howl and sending it for matching, refusing a clip that is
 * too short, the error when no user fits, the sticker row and volume keys while recording, and
 * stopping everything when the screen is destroyed. Recording length is set by idling the main
 * looper for a given time after the record view is clicked. driveFramesByTheClock is called before
 * each test, ahead of any activity being built. Each test signs up a fresh user on the backend
 * shared by the class.
 */
package com.obletec.howler.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obletec.howler.AppTestCase;
import com.obletec.howler.R;
import com.obletec.howler.backend.Partner;
import com.obletec.howler.backend.TestBackend;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.ui.room.MatchingActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a howl and sending it to be matched, against the stand-in.
 */
public class MatchingTest extends AppTestCase {

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Runs before every test, before any activity exists.
     */
    @Before
    public void hostFrames() {
        driveFramesByTheClock();
    }

    /**
     * Clicks the record view, then advances the main looper's clock by ms, so the recording lasts
     * that long in the looper's time.
     */
    private static void recordFor(MatchingActivity activity, long ms) {
        activity.findViewById(R.id.recording_voice_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aHowlIsSentToTheNewestFittingUser() throws Exception {
        signUp("Yan");
        Partner partner = Partner.register("Zed", "male", "1990/01/02", "en", "female");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The match menu item starts MatchingActivity for a result. The queued intent is used to
        // build that activity, since Robolectric does not launch it.
        shadowOf(home).clickMenuItem(R.id.action_match);
        Intent howl = shadowOf(home).getNextStartedActivityForResult().intent;
        MatchingActivity activity = Robolectric.buildActivity(MatchingActivity.class, howl).setup().get();
        // A 2500 ms clip is long enough to pass the length check that refuses 800 ms in the next
        // test.
        recordFor(activity, 2500);
        activity.findViewById(R.id.send_button).performClick();
        // Sending is asynchronous. The screen finishes with RESULT_OK once the match is made.
        await("matched", activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, service.getRoomManager().getRooms().size());
        // partner.events(0) lists the partner's events from the first one. The delivered howl
        // carries the sender's user id.
        String events = partner.events(0).toString();
        assertTrue(events, events.contains(service.getMe().getUserId()));
        RecyclerView challenges = (RecyclerView) home.findViewById(R.id.lv_room_list);
        // The home built before the match now shows one hint row. Layout is forced in each poll so
        // the row is created.
        await("hint row", () -> {
            challenges.measure(0, 0);
            challenges.layout(0, 0, 1080, 1920);
            return challenges.getChildCount() == 1;
        });
        assertEquals("1 howl is waiting for an answer",
                ((TextView) challenges.getChildAt(0).findViewById(R.id.room_name_text_view)).getText().toString());
    }

    @Test
    public void aShortClipIsRefusedAndNoFitShowsTheError() throws Exception {
        signUp("Yan");
        // No one registered in any test is this young.
        service.getMe().setSendMinAge(13);
        service.getMe().setSendMaxAge(14);
        // With the age window set to 13 to 14 on the previous lines, no registered user fits, so
        // the match can only fail.
        MatchingActivity activity = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        recordFor(activity, 800);
        activity.findViewById(R.id.send_button).performClick();
        // An 800 ms clip is refused with a toast, and the screen stays on the recorder.
        assertEquals(activity.getString(R.string.too_short_recording, 1), ShadowToast.getTextOfLatestToast());

        // A 1500 ms clip passes the length check and goes to the server. No one fits, so the
        // failure dialog shows and the screen stays open.
        recordFor(activity, 1500);
        activity.findViewById(R.id.send_button).performClick();
        await("error dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing() && !activity.isFinishing());
        assertEquals(activity.getString(R.string.match_failed_error_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void whileRecordingAStickerTapPlaysItAndVolumeKeysSetTheCallVolume() throws Exception {
        signUp("Yan");
        ((AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, 0);
        // The call volume was set to 4 just before, so the 5 asserted below is a one-step rise.
        MatchingActivity activity = Robolectric.buildActivity(MatchingActivity.class).setup().get();
        recordFor(activity, 100);
        ViewGroup row = (ViewGroup) activity.findViewById(R.id.effect_content_linear_layout);
        // The row holds one button for each sticker the StickerManager knows.
        assertEquals(service.getStickerManager().getAllStickers().size(), row.getChildCount());
        ImageButton sticker = (ImageButton) row.getChildAt(0);
        // The sticker images load asynchronously, so the test waits for the drawable before
        // touching the button.
        await("sticker image", () -> sticker.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap, and the tap plays that
        // sticker. Idling for 2 s gives the sound time to load before the player's state is
        // polled.
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RemoteAudioPlayer player = activity.getRemoteAudioPlayer();
        await("sticker sound", () -> player.getCurrentState() == RemoteAudioPlayer.PlayerState.PLAYING);

        AudioManager audio = activity.getAudioManager();
        // While recording, the screen consumes the volume key and steps STREAM_VOICE_CALL from 4
        // to 5.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        activity.findViewById(R.id.cancel_button).performClick();
        // After cancel, onKeyDown returns false, so the screen no longer claims volume keys.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }

    @Test
    public void leavingTheScreenStopsTheHintAndTheRecording() throws Exception {
        signUp("Yan");
        ActivityController<MatchingActivity> screen = Robolectric.buildActivity(MatchingActivity.class).setup();
        MatchingActivity activity = screen.get();
        // The hint view is taken before recording, so the same view can be checked before and
        // after the screen is destroyed.
        android.view.View hint = activity.findViewById(R.id.hint_image_view);
        recordFor(activity, 1500);
        assertTrue(stillMoves(hint));

        // Destroying the screen both stops the hint's movement and takes the recorder out of the
        // Recording state.
        screen.pause().stop().destroy();
        assertFalse(stillMoves(hint));
        assertFalse(activity.getAudioRecorder().getState() == AudioRecorderState.Recording);
    }
}
