/*
 * Drives the message screen while the user records a voice reply. Entering the state runs
 * permission and connection checks, starts the recorder into a freshly generated file and shows
 * the recording panel. Leaving it restores the normal controls and stops the recorder. The cancel
 * and send buttons both call leaveState, which picks the next state from a constructor flag; send
 * also checks the captured duration against a minimum before handing the file to the activity.
 * Proximity changes switch between a black screen with earpiece routing and the speaker route.
 */
package com.obletec.howler.ui.message;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.AudioRecorderState;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.audio.Route;
import com.obletec.howler.sound.SoundMedia;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.widget.RecordButton;
import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.StickerSelectedListener;
import com.obletec.howler.user.Gender;
import com.obletec.howler.util.FileUtils;

public class RecordingState extends RecordingPanelState implements StickerSelectedListener {
    public final static String TAG = "RecordingState";

    /**
     * Minimum length in ms used for male users when the room holds exactly one message;
     * onSendButtonClick requires a duration strictly above whichever minimum it picks.
     */
    private final static int HARD_MINIMUM_RECORDING_DURATION = 3 * 1000;  // ms
    private final static int EASY_MINIMUM_RECORDING_DURATION = 1 * 1000;  // ms

    /**
     * Assigned from the activity only in onEnterState, after every guard has passed; it stays null
     * if a guard returns early, which onLeaveState checks for.
     */
    private AudioRecorder audioRecorder;
    private String recordingFilePath;

    /**
     * When true, finishing the recording returns to the waiting-for-message state instead of a new
     * NormalState.
     */
    private final boolean backToWaitingNewMessageWhenFinished;
    /**
     * Applied once on entry through proximityStateChanged, so a state created with true starts
     * with a black screen and receiver routing.
     */
    private final boolean proximityEnabled;
    private final Vibrator vibrator;

    public RecordingState(MessageActivity messageActivity,
                          boolean backToWaitingNewMessageWhenFinished,
                          boolean proximityEnabled) {
        super(messageActivity);
        this.vibrator = (Vibrator) messageActivity.getSystemService(Context.VIBRATOR_SERVICE);
        this.backToWaitingNewMessageWhenFinished = backToWaitingNewMessageWhenFinished;
        this.proximityEnabled = proximityEnabled;
    }

    @Override
    public void onMessageClick(Message msg) {
    }

    @Override
    protected void onEnterState(ActivityState.OnStateChangeHandler handler) {
        MessageActivity messageActivity = getActivity();

        // check if it should listen first
        if(!messageActivity.canSendFirstMessage()) {
            Toast.makeText(messageActivity, R.string.should_listen_first,
                    Toast.LENGTH_SHORT).show();
            // Each failed guard reports entry as complete before asking for the normal state, so
            // nothing below runs and no recording is started.
            stateFinishAndGoToNormal(handler);
            return;
        }

        // A kicked user gets the dialog instead of a recording.
        if(messageActivity.getRoom().isKicked(messageActivity.getMe())){
            messageActivity.showKickedDialog();
            stateFinishAndGoToNormal(handler);
            return;
        }

        // check connection
        if(!getActivity().canSendMoreMessage()) {
            // check invitation
            String userId = getActivity().getRoom().getOtherMemberId(getActivity().getMe());
            // When sending is blocked, the dialog shown depends on whether an invitation to the
            // room's other member is already pending.
            if (getActivity().invitationManager.hasInvitationToUser(userId))
                getActivity().showWaitForConnectionResponseDialog();
            else
                getActivity().showConnectionHintDialog();
            stateFinishAndGoToNormal(handler);
            return;
        }

        messageActivity.getSendTextButton().setVisibility(View.GONE);

        // turn off the speaker phone when a wired headset is plugged in
        if (getActivity().audioManager.isWiredHeadsetOn())
            getActivity().audioManager.setSpeakerphoneOn(false);

        messageActivity.sendButton.setVisibility(View.VISIBLE);

        messageActivity.soundMedia.play(SoundMedia.Type.RECORDING_START);

        messageActivity.recordButton.setState(RecordButton.State.Recording);
        proximityStateChanged(proximityEnabled);

        // A new path is generated on each entry, so each recording gets its own file; the same
        // path is later passed to sendAudioMessage.
        recordingFilePath = FileUtils.generateRecordingFilePath(messageActivity.systemServiceProvider);

        audioRecorder = messageActivity.getAudioRecorder();
        // On reaching the recorder's maximum duration this callback stops the activity's audio
        // player; it makes no call on the recorder.
        audioRecorder.setOnMaxDurationReachedHandler(audioRecorder -> messageActivity.audioPlayer.stop());
        audioRecorder.start(recordingFilePath);

        showRecordingPanel();
        RecordingPanel panel = getRecordingPanel();
        // Gives the panel the activity's audio services together with this state's recorder.
        panel.setServiceProvider(new RecordingPanel.ServiceProvider() {
            @Override
            public AudioManager getAudioManager() {
                return getActivity().audioManager;
            }

            @Override
            public AudioRecorder getAudioRecorder() {
                return audioRecorder;
            }

            @Override
            public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
                return getActivity().remoteAudioPlayerItemFactory;
            }

            @Override
            public RemoteAudioPlayer getRemoteAudioPlayer() {
                return getActivity().remoteAudioPlayer;
            }
        });
        // The position passed in is ignored; the button reads the recorder's current position
        // instead, posted through the UI thread handler so the view is updated on that thread.
        panel.setOnProgressUpdateHandler(position -> getActivity().getUIThreadHandler().post(() ->
                getActivity().recordButton.setCurrentPositionMs(audioRecorder.getCurrentPositionMs())
        ));
        panel.setMode(RecordingPanel.Mode.RECORDING);
        // The panel receives volume key presses while recording; onLeaveState clears this
        // listener.
        getActivity().setOnVolumeKeyDownListener(panel);

        messageActivity.showRecordButtonOnlyInCenter();

        // Entry is reported complete only after the recorder has started and the panel is set up.
        handler.onStateCompleted(this);

        // track event
        EventTracker.getInstance().startRecord(messageActivity.getRoom(), false);
    }

    /**
     * Completes the pending transition first and only then requests the normal state.
     */
    private void stateFinishAndGoToNormal(ActivityState.OnStateChangeHandler handler){
        handler.onStateCompleted(this);
        getActivity().goToNormalState();
    }

    @Override
    void onLossAudioFocus(){
        getActivity().goToNormalState();
    }

    @Override
    protected void onLeaveState(ActivityState.OnStateChangeHandler handler) {
        hideRecordingPanel();
        MessageActivity messageActivity = getActivity();
        messageActivity.getSendTextButton().setVisibility(View.VISIBLE);
        messageActivity.recordButton.setState(RecordButton.State.Normal);
        messageActivity.updateUIForConnectionStatus();
        // Only a recorder that is recording or paused needs stopping; then the handler is notified
        // from the stop callback, so the state change waits until the recorder has stopped. A null
        // recorder means entry returned early.
        if(audioRecorder != null &&
            (audioRecorder.getState() == AudioRecorderState.Recording ||
            audioRecorder.getState() == AudioRecorderState.Paused) ) {
            messageActivity.audioPlayer.stop();
            audioRecorder.stop(audioRecorder -> handler.onStateCompleted(this));
        } else {
            handler.onStateCompleted(this);
        }
        getActivity().setOnVolumeKeyDownListener(null);
    }

    @Override
    void onCancelButtonClick() {
        leaveState();
    }

    @Override
    void onSendButtonClick() {
        MessageActivity messageActivity = getActivity();
        // The duration is captured before leaveState starts the state change.
        int durationMs = audioRecorder.getCurrentPositionMs();

        leaveState();

        // male users need a longer recording when the room holds only one message
        int minimumDuration;
        // Example: a male user in a room with one message who records 2500 ms is under the 3000 ms
        // minimum; any other case needs more than 1000 ms, so exactly 1000 ms is still rejected.
        if(getActivity().me.getGender().equals(Gender.Male) && getActivity().messageManager.getTotalMessageCountInRoom(getActivity().getRoom().getId()) == 1)
            minimumDuration = HARD_MINIMUM_RECORDING_DURATION;
        else
            minimumDuration = EASY_MINIMUM_RECORDING_DURATION;

        if(durationMs > minimumDuration) {
            // Stops the recorder here only if the state change has not already stopped it; the
            // empty callback ignores completion.
            if(audioRecorder.getState() == AudioRecorderState.Recording || audioRecorder.getState() == AudioRecorderState.Paused) {
                audioRecorder.stop(audioRecorder -> {});
            }
            messageActivity.sendAudioMessage(recordingFilePath, durationMs);
            messageActivity.soundMedia.play(SoundMedia.Type.SEND_MESSAGE);
        } else{
            // The minimum is shown in whole seconds, e.g. 3000 / 1000 = 3; in this branch the file
            // is not sent.
            Toast.makeText(getActivity(), getActivity().getString(R.string.too_short_recording, minimumDuration / 1000), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public String toString(){
        return TAG;
    }

    @Override
    public void proximityStateChanged(boolean near) {
        MessageActivity messageActivity = getActivity();
        // Near: black screen, receiver route and a 30 ms vibration; far: normal screen and speaker
        // route.
        messageActivity.displayBlackScreen(near);
        messageActivity.audioPlayer.setRoute(near ? Route.RECEIVER : Route.SPEAKER);
        if (near)
            this.vibrator.vibrate(30);   // 30ms vibration
    }

    /**
     * Shared exit for cancel and send; backToWaitingNewMessageWhenFinished picks the next state.
     */
    private void leaveState() {
        MessageActivity messageActivity = getActivity();

        // if back to waiting when finished.
        if(backToWaitingNewMessageWhenFinished)
            getActivity().goToWaitingMessageState();
        else
            messageActivity.goToState(new NormalState(messageActivity));
    }

    @Override
    public void stickerFling(Sticker sticker) {
        // Flinging a sticker sends it and moves to the normal state; this method does not send the
        // recording.
        getActivity().sendStickerMessage(sticker);
        getActivity().goToNormalState();
    }

    @Override
    public void shouldGoToNormalState() {
        getActivity().goToNormalState();
    }
}
