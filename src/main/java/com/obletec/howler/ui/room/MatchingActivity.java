/*
 * Screen where the user records a voice clip and submits it to be matched into a room. On creation
 * the container slides up while the top area fades in, the hint image bobs in a loop, and three
 * shuffled hint strings are shown. Tapping record creates a fresh recorder writing to a new file
 * path and shows the recording panel. Tapping record again or send checks the clip length, stops
 * the recorder and passes the file and duration to roomManager.match, which returns RESULT_OK on
 * success. Cancel, or a clip that is too short, stops the recorder without matching, and while the
 * panel is shown the volume keys go to it.
 */
package com.obletec.howler.ui.room;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.BuildConfig;
import com.obletec.howler.R;
import com.obletec.howler.provider.AudioRecorderProvider;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.audio.AudioPlayer;
import com.obletec.howler.service.audio.AudioRecorderOnStoppedHandler;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.ui.BaseActivity;
import com.obletec.howler.ui.OnVolumeKeyDownListener;
import com.obletec.howler.ui.widget.RecordButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.StickerSelectedListener;
import com.obletec.howler.user.Gender;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import roboguice.inject.InjectView;

public class MatchingActivity extends BaseActivity implements RecordingPanel.ServiceProvider, StickerSelectedListener {

    /**
     * Minimum clip lengths in milliseconds; a clip must be strictly longer than the chosen one to
     * be sent.
     */
    private final static int EASY_MINIMUM_RECORDING_DURATION = 1000;
    private final static int HARD_MINIMUM_RECORDING_DURATION = 5000;

    @Inject AudioManager audioManager;
    @Inject AudioRecorderProvider audioRecorderProvider;
    @Inject StickerManager stickerManager;
    @Inject SystemServiceProvider systemServiceProvider;
    @Inject RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;
    @Inject RemoteAudioPlayer remoteAudioPlayer;
    @Inject RoomManager roomManager;
    @Inject SoundMedia soundMedia;
    @Inject AudioPlayer audioPlayer;
    @Inject Me me;

    @InjectView(R.id.toolbar) Toolbar toolbar;
    @InjectView(R.id.recording_panel) RecordingPanel recordingPanel;
    @InjectView(R.id.record_button_hint_second_line) TextView recordButtonHintView;
    @InjectView(R.id.recording_voice_view) RecordButton recordButton;
    @InjectView(R.id.send_button) Button sendButton;
    @InjectView(R.id.cancel_button) Button cancelButton;
    @InjectView(R.id.container) RelativeLayout containerLayout;
    @InjectView(R.id.hint_image_view) ImageView hintImageView;
    @InjectView(R.id.top_area) LinearLayout topLinearLayout;
    @InjectView(R.id.match_hint_machine)TextView hintMachine;


    /**
     * Null until the first startRecording, which replaces it with a fresh recorder from the
     * provider each time; it is kept after stopping so the record button can check its state.
     */
    private AudioRecorder audioRecorder;
    /**
     * Path of the file the current clip records into; match uploads this path, so it must belong
     * to the last started recording.
     */
    private String recordingFilePath;

    /**
     * Non-null only while the recording panel is shown; onKeyDown routes volume keys to it then,
     * and hideRecordingPanel clears it.
     */
    private OnVolumeKeyDownListener onVolumeKeyDownListener;
    private List<String> hintList;
    /**
     * Each loop of the bob creates a new animator, so this always holds the one onDestroy must
     * stop.
     */
    private ObjectAnimator hintAnimator;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching);
        setSupportActionBar(toolbar);

        // The panel, send and cancel start hidden; startRecording shows them and
        // hideRecordingPanel hides them again.
        recordingPanel.setVisibility(View.GONE);
        recordingPanel.setStickerFolderPath(systemServiceProvider.getStickerFilePath());
        sendButton.setOnClickListener(v -> sendButtonClicked());
        sendButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(v -> cancelButtonClicked());
        // One button both starts and ends a clip. While the recorder reports Recording, a tap acts
        // as send. Otherwise it starts a new clip, whether there is no recorder yet or a stopped
        // one.
        recordButton.setOnClickListener(v -> {
            if (audioRecorder != null && audioRecorder.getState() == AudioRecorderState.Recording) {
                sendButtonClicked();
            } else {
                recordButtonClicked();
            }
        });

        // Kept invisible until the slide-in starts, so the container doesn't flash at its final
        // place before the first layout gives it a height.
        containerLayout.setVisibility(View.INVISIBLE);
        containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the entrance runs only on the first layout pass, not on each
                // later relayout.
                containerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(topLinearLayout, "alpha", 0, 1);

                // The container starts shifted down by its height minus 100 dp. For example, a
                // 1000 px tall container where 100 dp is 300 px begins 700 px lower and slides up
                // to 0.
                float offset = containerLayout.getHeight() - ScreenUtils.dp2px(MatchingActivity.this, 100);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(containerLayout, "translationY", new float[] {offset, 0});
                // A factor of 5 makes the motion decelerate sharply, so most of the distance is
                // covered early.
                objectAnimator.setInterpolator(new DecelerateInterpolator(5));
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        containerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {}

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(alphaAnimator,objectAnimator);
                // Both animators share the 600 ms duration and 200 ms delay, so the fade and the
                // slide run in step.
                animatorSet.setDuration(600);
                animatorSet.setStartDelay(200);
                animatorSet.start();

            }
        });

        // Shows the receiver filter as the minimum age, the maximum age and a gender word; any
        // gender other than Male shows the female string.
        recordButtonHintView.setText(getString(R.string.tap_record_button_hint_second_line,
                me.getSendMinAge(),
                me.getSendMaxAge(),
                me.getSendGender().equals(Gender.Male) ? getString(R.string.male) : getString(R.string.female)));
        playHintAnimation();
        initHintMachine();
    }

    private void initHintMachine(){
        String packageName = getPackageName();
        hintList = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder("");
        int resID;
        // Loads the seven strings hint_matchine_list_1 to hint_matchine_list_7 by resource name. A
        // missing name gives id 0, and getString then throws Resources.NotFoundException.
        for (int i = 1; i < 8; i++) {
            resID = getResources().getIdentifier("hint_matchine_list_"+i, "string", packageName);
            hintList.add(getString(resID));
        }
        // Seeding from nanoTime gives a different order on each creation.
        long seed = System.nanoTime();
        // Shuffle the hint list.
        Collections.shuffle(hintList, new Random(seed));
        // Add the first three hint elements to hint machine.
        for(int i = 0; i < 3; i ++){
            // Each hint is followed by a line break, so the text ends with a trailing newline.
            stringBuilder.append(hintList.get(i)+"\n");
        }
        hintMachine.setText(stringBuilder);
    }

    /**
     * Bobs the hint image once per second. The sine over one full period goes 0, +1, 0, −1, 0, and
     * the offset is that value times 8 dp, so the image moves down 8 dp, back, up 8 dp and back,
     * ending at 0 so each restart is seamless.
     */
    private void playHintAnimation() {

        float startY = 0;
        float endY = ScreenUtils.dp2px(this, 8);
        ObjectAnimator animator = ObjectAnimator.ofFloat(hintImageView, "translationY", new float[] {startY, endY});
        animator.setDuration(1000);
        animator.setInterpolator(new TimeInterpolator() {
            @Override
            public float getInterpolation(float input) {
                return (float) Math.sin(input * Math.PI * 2);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting here makes an endless loop. cancel() also fires onAnimationEnd, which
                // is why onDestroy strips the listeners before cancelling.
                playHintAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        hintAnimator = animator;
        animator.start();

    }

    @Override
    protected void onDestroy() {
        // The hint's bob restarts itself at each end, so it stops without its listener. A clip
        // still recording lets go of the microphone and its file.
        hintAnimator.removeAllListeners();
        hintAnimator.cancel();
        if (audioRecorder != null && audioRecorder.getState() == AudioRecorderState.Recording) {
            audioRecorder.stop(null);
        }
        super.onDestroy();
    }

    private void recordButtonClicked() {
        startRecording();
    }

    /**
     * Discards the clip by stopping with a no-op handler, so match is never reached; does nothing
     * if no recording was ever started.
     */
    private void cancelButtonClicked() {
        if (audioRecorder != null) {
            stopRecording(recorder -> { /* NOP */ });
        }
    }

    /**
     * Requires audioRecorder to be non-null. It hides the panel, stops any local playback, then
     * stops the recorder, and the handler carries the follow-up work such as match.
     */
    private void stopRecording(AudioRecorderOnStoppedHandler handler) {
        hideRecordingPanel();
        audioPlayer.stop();
        audioRecorder.stop(handler);
    }

    private void sendButtonClicked() {
        // The position is read before stopping, so the length that is checked is the same one
        // passed to match. Example: 4200 ms from a Male user in production is not above 5000, so
        // the clip is cancelled and the toast shows 5000 / 1000 = 5.
        int currentPosition = audioRecorder.getCurrentPositionMs();

        // In the production flavor, Male users need more than 5000 ms and everyone else
        // more than 1000 ms.
        int minimumDuration = !me.getGender().equals(Gender.Male) || !BuildConfig.FLAVOR.equalsIgnoreCase("production")
            ? EASY_MINIMUM_RECORDING_DURATION : HARD_MINIMUM_RECORDING_DURATION;
        // The comparison is strict, so a clip of exactly 1000 ms counts as too short.
        if (currentPosition > minimumDuration) {
            stopRecording(recorder -> match(currentPosition));
        } else {
            cancelButtonClicked();
            Toast.makeText(this, getString(R.string.too_short_recording, minimumDuration / 1000), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the file, its length and the sender's filters, with ages cast to int. On error a
     * dialog is shown and the screen stays open for another try; on success the caller gets
     * RESULT_OK and the activity closes.
     */
    private void match(long currentPositionMs) {
        showProcessing(false);
        roomManager.match(recordingFilePath, currentPositionMs,
                me.getSendGender(),
                (int) me.getSendMinAge(),
                (int) me.getSendMaxAge(),
                me.getLanguage(),
                me.getCountry(),
                error -> {
            hideProcessingDialog();
            if (error != null) {
                getDialogFactory().createErrorDialog(this, getString(R.string.match_failed_error_title), error.getLocalizedMessage()).show();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void startRecording() {
        EventTracker.getInstance().recordForMatch();
        // The views are made visible when the fade starts, so they appear as alpha rises from the
        // 0 left by hideRecordingPanel.
        recordingPanel.animate().alpha(1).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                recordingPanel.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
        soundMedia.play(SoundMedia.Type.RECORDING_START);
        audioRecorder = audioRecorderProvider.get();
        // On reaching the maximum duration only local playback is stopped; the recorder's own
        // state is left to the recorder.
        audioRecorder.setOnMaxDurationReachedHandler(audioRecorder -> audioPlayer.stop());
        // Each clip gets a new path before start, and match later reads this field.
        recordingFilePath = FileUtils.generateRecordingFilePath(systemServiceProvider);
        audioRecorder.start(recordingFilePath);
        recordingPanel.setStickers(stickerManager.getAllStickers());
        recordingPanel.setStickerSelectedListener(this);
        recordingPanel.setServiceProvider(this);
        // The update is posted to the UI thread handler before the view is touched, and it reads
        // the recorder's position rather than the callback value.
        recordingPanel.setOnProgressUpdateHandler(currentDuration -> getUIThreadHandler().post(() -> recordButton.setCurrentPositionMs(audioRecorder.getCurrentPositionMs())));
        recordingPanel.setMode(RecordingPanel.Mode.RECORDING);

        // From here on, volume keys go to the panel instead of the default handling.
        onVolumeKeyDownListener = recordingPanel;
    }

    private void hideRecordingPanel() {
        // The views become GONE only when the fade ends so the fade stays visible, but volume
        // routing stops at once.
        recordingPanel.animate().alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                recordingPanel.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
        onVolumeKeyDownListener = null;
    }

    @Override
    public void stickerFling(Sticker sticker) {
    }

    /**
     * These getters serve the panel as its ServiceProvider; getAudioRecorder returns null before
     * the first recording.
     */
    @Override
    public AudioManager getAudioManager() {
        return audioManager;
    }

    @Override
    public AudioRecorder getAudioRecorder() {
        return audioRecorder;
    }

    @Override
    public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
        return remoteAudioPlayerItemFactory;
    }

    @Override
    public RemoteAudioPlayer getRemoteAudioPlayer() {
        return  remoteAudioPlayer;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the panel is shown, volume up and down go to it, and every other key also returns
        // true without any action.
        if (onVolumeKeyDownListener == null) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                onVolumeKeyDownListener.onVolumeUp();
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                onVolumeKeyDownListener.onVolumeDown();
            }
            return true;
        }
    }
}
