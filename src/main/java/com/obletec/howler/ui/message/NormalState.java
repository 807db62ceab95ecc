/*
 * Idle state of the message screen, from which the user starts a recording, a photo or playback.
 * Entering the state fades out the recording panel and resets the record button. Both entering and
 * leaving report completion to the observer at once, and leaving has nothing to undo. Bringing the
 * phone near the proximity sensor plays the oldest unread message if there is one, and otherwise
 * starts a recording.
 */
package com.obletec.howler.ui.message;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;

import com.obletec.howler.message.Message;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.ui.widget.RecordButton;

public class NormalState extends ActivityState {

    public static final String TAG = NormalState.class.getSimpleName();

    private final View recordingPanel;
    private final Vibrator vibrator;

    public NormalState(final MessageActivity activity) {

        super(activity);

        vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        recordingPanel = getActivity().recordingPanel;
    }


    @Override
    protected void onEnterState(final OnStateChangeHandler observer) {

        // setSystemUiVisibility replaces all flags, so any fullscreen or hidden-navigation flags
        // set by another state are cleared here.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // 隐藏录音面板
        recordingPanel.animate().alpha(0.0f).start();

        // 显示录音按钮
        RecordButton recordButton = getActivity().recordButton;
        recordButton.setVisibility(View.VISIBLE);
        // Resets the button's displayed position to 0 ms.
        recordButton.setCurrentPositionMs(0);
        observer.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(final OnStateChangeHandler observer) {

        observer.onStateCompleted(this);
    }

    @Override
    public void recordButtonTouched() { getActivity().goToRecordingState(false, false); }

    @Override
    void onGainAudioFocus() {
    }

    @Override
    public String toString() {

        return TAG;
    }

    @Override
    public void proximityStateChanged(boolean proximityEnabled) {
        getActivity().displayBlackScreen(proximityEnabled);
        if(proximityEnabled) {

            // When the sensor is covered, an unread message takes priority over recording. The
            // recording path also logs a start-record event for the room.
            Message message = getActivity().getOldestUnreadMessage(0L);

            if(message != null) {

                getActivity().goToPlaybackState(message, true, true);
            } else {

                getActivity().goToRecordingState(false, true);
                EventTracker.getInstance().startRecord(getActivity().getRoom(), true);
            }
        }
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {
        getActivity().goToPhotoState(false);
    }
}
