/*
 * Waits for a reply in the current room. Entry registers for arrival events and shows a subtitle;
 * leaving unregisters and clears it. The first arrived message addressed to this room decides the
 * next state: text leads to the normal state and audio to playback. Scrolling, the record and
 * photo buttons and proximity also lead away. The last proximity reading is kept so playback
 * starts with it.
 */
package com.obletec.howler.ui.message;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.widget.PhotoButton;

import java.util.List;

public class WaitingMessageState extends ActivityState implements MessageManager.MessageArriveEventListener {
    /**
     * Last value seen by proximityStateChanged; false until the first proximity event.
     */
    private boolean proximityEnabled;

    public WaitingMessageState(MessageActivity messageActivity) {
        super(messageActivity);
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        getActivity().getMessageManager().addMessageArriveEventListener(this);
        getActivity().refreshMessages(null);
        getActivity().getSupportActionBar().setSubtitle(getActivity().getResources().getString(R.string.waiting_new_message_subtitle));
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        getActivity().getMessageManager().removeMessageArriveEventListener(this);
        getActivity().getSupportActionBar().setSubtitle("");
        handler.onStateCompleted(this);
    }

    @Override
    public void onMessagesArrive(List<Message> messages) {
        // check if message arrived for current room
        for(Message msg: messages) {
            // Messages for other rooms are skipped; only the first match is handled, then the loop
            // ends.
            if(msg.getTo().equals(getActivity().getRoom().getId())){
                // A non-text message without audio is only marked read and the state stays
                // waiting; every match scrolls the list to the end.
                if(msg instanceof TextMessage) {
                    getActivity().goToNormalState();
                } else {
                    // play audio right away
                    if(msg.hasAudio())
                        getActivity().goToPlaybackState(msg, true, proximityEnabled);
                    else
                        getActivity().getMessageManager().markMessageRead(msg);
                }
                getActivity().scrollToEnd();
                break;
            }
        }
    }

    @Override
    public void proximityStateChanged(boolean near) {
        this.proximityEnabled = near;
        getActivity().displayBlackScreen(near);
        // Holding the phone near starts a recording that returns here when finished, with
        // proximity routing on.
        if (near)
            getActivity().goToRecordingState(true, true);
    }

    @Override
    void onRecyclerViewScrolled() {
        getActivity().goToNormalState();
    }

    @Override
    public void recordButtonTouched() {
        // The first true makes the recording return to this state when finished; proximity stays
        // off.
        getActivity().goToRecordingState(true, false);
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton image) {
        getActivity().goToPhotoState(true);
    }

    @Override
    public void shouldGoToNormalState() {
        getActivity().goToNormalState();
    }
}
