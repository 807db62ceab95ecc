/*
 * Base for sticker bubbles: initLayout finds the sticker layout and image inside the inflated
 * stub, and onClick makes a tap on the sticker layout forward the message to the activity's
 * current state.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.widget.ImageView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public abstract class StickerBubbleCell extends MessageBubbleCell {

    public ImageView stickerImageView;
    private View stickerLayout;

    StickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        super.initLayout();
        stickerLayout = stub.findViewById(R.id.sticker_layout);
        stickerImageView = stub.findViewById(R.id.sticker_image_view);
    }

    /**
     * No-op: sticker bubbles ignore their list position.
     */
    @Override
    public void updateMessageViewPosition(int messageViewPosition) {

    }

    @Override
    public void onClick() {
        stickerLayout.setOnClickListener(v -> messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message));
    }

}
