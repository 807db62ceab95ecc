/*
 * Base for text bubbles. initLayout finds the text container, text view and background inside the
 * inflated stub. onClick wires both the container and the text view to forward the cell's current
 * message to the activity's current state.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.joooonho.SelectableRoundedImageView;

public abstract class TextBubbleCell extends MessageBubbleCell {

    public TextView messageTextView;
    public ViewGroup textLayout;
    public SelectableRoundedImageView backgroundImageView;

    TextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    void initLayout() {
        super.initLayout();
        textLayout = stub.findViewById(R.id.text_layout);
        messageTextView = stub.findViewById(R.id.message_text_view);
        backgroundImageView = stub.findViewById(R.id.message_background_image);
    }

    @Override
    public void onClick() {
        textLayout.setOnClickListener(v -> messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message));
        // The text view gets its own listener so a tap on the text itself forwards the same
        // message even if that view handles its own touches instead of passing them to textLayout.
        messageTextView.setOnClickListener(v -> messageRecyclerAdapter.getMessageActivity().getCurrentState().onMessageClick(message));
    }

}
