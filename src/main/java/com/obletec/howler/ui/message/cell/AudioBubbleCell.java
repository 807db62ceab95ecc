/*
 * Shared base for audio and photo bubbles. After the base constructor inflates the stub,
 * initLayout finds the player, duration, photo, progress and loading views.
 * updateMessageViewPosition resets their visibility and the read overlay from the current message,
 * and onClick routes taps to the activity's current state.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.joooonho.SelectableRoundedImageView;

public abstract class AudioBubbleCell extends MessageBubbleCell {

    public ImageView audioControlImageView;
    public TextView durationTextView;
    public SelectableRoundedImageView photoImageView;
    public SelectableRoundedImageView backgroundImageView;
    public ViewGroup audioLayout;
    public View progressView;
    public LinearLayout photoMessageDurationLinearLayout;
    public TextView photoDurationTextView;
    /**
     * These fields have no initializers because initLayout assigns them while the superclass
     * constructor is still running; an initializer here would run afterwards and wipe those
     * values.
     */
    public ProgressBar loadingProgressBar;

    AudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        super.initLayout();
        audioLayout = stub.findViewById(R.id.audio_layout);
        photoImageView = stub.findViewById(R.id.photo_image);
        backgroundImageView = stub.findViewById(R.id.message_background_image);
        durationTextView = stub.findViewById(R.id.message_duration);
        audioControlImageView = stub.findViewById(R.id.message_player_image_view);
        progressView = stub.findViewById(R.id.progress_view);
        photoMessageDurationLinearLayout = stub.findViewById(R.id.photo_message_duration_ll);
        // This view is looked up inside the badge layout rather than the stub, so the badge must
        // exist in the inflated layout or this line throws.
        photoDurationTextView = photoMessageDurationLinearLayout.findViewById(R.id.photo_message_duration_tv);
        loadingProgressBar = stub.findViewById(R.id.message_progress_bar);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {
        // Only audio shows the centre duration; a photo shows its own badge below.
        durationTextView.setVisibility(message instanceof PhotoMessage ? View.INVISIBLE : View.VISIBLE);
        loadingProgressBar.setVisibility(View.INVISIBLE);

        // An unread message gets a full-width overlay and a read one a zero-width overlay. Alpha
        // is reset to 1 so state left on this cell from an earlier message does not carry over.
        ViewGroup.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(message.isRead() ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressView.setAlpha(1);
        progressView.setLayoutParams(layoutParams);

        // The badge shows only for a photo that also has audio; a plain photo or a plain audio
        // message hides it.
        photoMessageDurationLinearLayout.setVisibility((message instanceof PhotoMessage && message.hasAudio())
                ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick() {
        // The lambda reads the message field at tap time, so a later setMessage changes what is
        // forwarded without registering the listener again.
        audioLayout.setOnClickListener(v -> messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message));
    }
}
