package com.obletec.howler.ui.message;

import android.app.Activity;
import android.content.Intent;

import com.obletec.howler.R;
import com.obletec.howler.message.AudioMessage;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageVisitor;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.widget.PhotoButton;

/**
 * Base for the states of MessageActivity. Most UI hooks are no-ops here, so a state overrides only
 * the events it reacts to.
 */
public abstract class ActivityState implements PhotoButton.OnPhotoButtonClickedListener {

    private final MessageActivity activity;

    public ActivityState(MessageActivity activity) {
        this.activity = activity;
    }


    protected MessageActivity getActivity() {
        return activity;
    }

    /**
     * When one of the states gets entered, this business method shall be called.
     */
    protected abstract void onEnterState(OnStateChangeHandler observer);

    /**
     * When one of the states quit, this business method shall be called.
     */
    protected abstract void onLeaveState(OnStateChangeHandler observer);

    /***********************************************************************************************************/
    /* Public methods which normally being triggered by UI. */
    /***********************************************************************************************************/

    /**
     * This method is triggered when user touches the record button.
     */
    public void recordButtonTouched() {}

    /**
     * This method is triggered if user wants to cancel the current recording.
     */
    void onCancelButtonClick() {}

    /**
     * Default no-ops for sending, camera switching and audio focus.
     */
    void onSendButtonClick() {}
    void onSwitchCameraButtonClick() {}
    void onGainAudioFocus() {}
    void onLossAudioFocus() {}


    void onRecyclerViewScrolled() {
    }

    /**
     * When user put a hand near to the proximity sensor. proximityEnabled == true, otherwise false.
     * @param proximityEnabled
     */
    public void proximityStateChanged(boolean proximityEnabled) {}


    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onPhotoButtonClicked(PhotoButton photoButton) {

    }

    /**
     * A kicked member cannot leave with back; the kicked dialog is shown instead.
     */
    public void onBackPressed() {

        final MessageActivity activity = getActivity();

        if(activity.getRoom().isKicked(
                activity.getMe())) {

            activity.showKickedDialog();
        } else {

            // A result is set only when a message was sent, giving the caller RESULT_OK with
            // is_sent_message; otherwise no result is set.
            if(activity.isSentMessage()) {
                Intent intent = new Intent();
                intent.putExtra("is_sent_message", true);
                activity.setResult(Activity.RESULT_OK, intent);
            }
            activity.finish();
            // Called directly after finish() so the slide-out animation replaces the default exit
            // animation.
            activity.overridePendingTransition(R.anim.nothing, R.anim.slide_out_down);
        }
    }

    /**
     * Text messages open the text detail state; audio, photo and sticker messages open playback,
     * with true as the second argument when the message is unread. Visitor return values are
     * unused, hence null.
     */
    public void onMessageClick(final Message message) {

        message.acceptVisitor(new MessageVisitor() {
            @Override
            public Object processTextMessage(TextMessage textMessage) {
                getActivity().goToTextDetailState((TextMessage) message);
                return null;
            }

            @Override
            public Object processAudioMessage(AudioMessage message) {
                getActivity().goToPlaybackState(message, !message.isRead(), false);
                return null;
            }

            @Override
            public Object processPhotoMessage(PhotoMessage message) {
                getActivity().goToPlaybackState(message, !message.isRead(), false);
                return null;
            }

            @Override
            public Object processStickerMessage(StickerMessage stickerMessage) {
                getActivity().goToPlaybackState(message, !message.isRead(), false);
                return null;
            }
        });
    }


    public void updateMessageViewHolder(MessageRecyclerAdapter.ViewHolder holder, Message message) {
    }

    public void onPlayButtonClick(PhotoMessage message) {}

    public void onImageLoaded(PhotoMessage photo) {}

    public void onImageViewPagerDragging() {}

    public void onImageViewerToggleFullScreen() {}


    public void onTextInputClick() {

        // Unless a state overrides this, tapping the text input always switches to the text state.
        getActivity().goToTextState();
    }

    public void onSendTextButtonClick() {}


    public void shouldGoToNormalState() {}


    /***********************************************************************************************************/
    /* Inner interfaces used by state transition process. */
    /***********************************************************************************************************/


    /**
     * This callback interface will be invoked when a state transition has been completed. (Settled down in
     * the new state.)
     */
    public interface OnStateChangeHandler {
        /**
         * onEnterState and onLeaveState implementations call this once the state has settled;
         * NormalState does so synchronously.
         */
        public void onStateCompleted(final ActivityState state);
    }
}
