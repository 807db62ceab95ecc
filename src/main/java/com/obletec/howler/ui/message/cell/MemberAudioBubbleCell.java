/*
 * Audio or photo bubble that inflates the member stub. On each position update it asks the adapter
 * for the layout type of the preceding adapter index. It then applies matching corner radii,
 * background drawable, width and margins to the bubble.
 */
package com.obletec.howler.ui.message.cell;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.ui.message.MessageActivity;

import java.util.List;

public class MemberAudioBubbleCell extends AudioBubbleCell {

    /**
     * This is assigned only after the superclass constructor returns, so it is still null while
     * initLayout runs and must not be used there.
     */
    private final MessageActivity messageActivity;

    public MemberAudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);

        messageActivity = messageRecyclerAdapter.getMessageActivity();
    }

    @Override
    int getStubLayout() {
        return R.id.member_message_stub;
    }

    @Override
    void initLayout() {
        super.initLayout();
    }

    public void setLayoutType(MessageRecyclerAdapter.LayoutType type) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) audioLayout.getLayoutParams();
        // Width is reset to the normal size on every call, so a cell that was SINGLE does not keep
        // the small width when it is reused for another type.
        audioLayout.getLayoutParams().width = (messageActivity.getResources().getDimensionPixelSize(R.dimen.message_width));
        MessageRecyclerAdapter.Margin margin = messageRecyclerAdapter.marginForLayoutType(type);

        // Radii are four corner values in dp: SINGLE rounds all four, LEFT and RIGHT round
        // opposite alternating pairs, and CENTER squares every corner.
        if (type == MessageRecyclerAdapter.LayoutType.SINGLE) {
            photoImageView.setCornerRadiiDP(15, 15, 15, 15);
            backgroundImageView.setBackgroundResource(R.drawable.message_single);
            audioLayout.getLayoutParams().width = (messageActivity.getResources().getDimensionPixelSize(R.dimen.small_message_width));
        } else if (type == MessageRecyclerAdapter.LayoutType.LEFT) {
            photoImageView.setCornerRadiiDP(15, 0, 15, 0);
            backgroundImageView.setBackgroundResource(R.drawable.message_left);
        } else if (type == MessageRecyclerAdapter.LayoutType.RIGHT) {
            photoImageView.setCornerRadiiDP(0, 15, 0, 15);
            backgroundImageView.setBackgroundResource(R.drawable.message_right);
        } else if (type == MessageRecyclerAdapter.LayoutType.CENTER) {
            photoImageView.setCornerRadiiDP(0, 0, 0, 0);
            backgroundImageView.setBackgroundResource(R.drawable.message_center);
            ((RelativeLayout) audioLayout).setGravity(Gravity.NO_GRAVITY);
        }

        // layoutParams is the object audioLayout holds, so these margins apply to the bubble
        // itself. A type outside the four branches above gets only the reset width and these
        // margins.
        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
    }

    @Override
    public void updateMessageViewPosition(int messageViewPosition) {
        super.updateMessageViewPosition(messageViewPosition);

        // The adapter index is one less than the view position. For example, view position 5 looks
        // up the layout type of adapter index 4.
        int position = messageViewPosition - 1;
        MessageRecyclerAdapter.LayoutType type = messageRecyclerAdapter.fetchLayoutType(position);
        setLayoutType(type);
    }

    // The avatar is hidden only when the neighbouring message is a non-text, non-sticker message from the same sender.
    private boolean showAvatar(int position) {
        boolean result = true;
        List<Message> messages = messageRecyclerAdapter.getMessages();
        int prevPosition = messageRecyclerAdapter.getPrevPosition();

        if (messages.size() == 1) {
            return result;
        }

        position -= 1;

        if (prevPosition != -1) {
            int neighbourIndex = prevPosition < position ? position - 1 : position + 1;

            if (neighbourIndex < 0) {
                return false;
            }
            if (neighbourIndex >= messages.size()) {
                neighbourIndex = position - 1;
            }

            Message prevMessage = messages.get(neighbourIndex);
            Message message = messages.get(position);

            if (message instanceof StickerMessage
                    || message instanceof TextMessage
                    || prevMessage instanceof StickerMessage
                    || prevMessage instanceof TextMessage) {
                result = true;
            } else if (!prevMessage.getSenderUserId().equals(message.getSenderUserId())) {
                result = true;
            } else {
                result = false;
            }
        }


        return result;
    }
}
