/*
 * Base for every bubble cell. The constructor finds the ViewStub whose id the subclass returns
 * from getStubLayout, inflates it into stub, then calls initLayout. Subclasses extend initLayout
 * to look up their own views inside stub.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public abstract class MessageBubbleCell {

    public TextView messageTimeTextView;
    public  View messageLayout;

    MessageRecyclerAdapter messageRecyclerAdapter;
    View itemView;
    Message message;

    View stub;

    MessageBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        this.itemView = itemView;
        this.messageRecyclerAdapter = messageRecyclerAdapter;
        this.message = message;

        // getStubLayout and initLayout run before subclass constructors finish, so neither may
        // rely on subclass fields.
        ViewStub viewStub = itemView.findViewById(getStubLayout());
        stub = viewStub.inflate();
        this.initLayout();
    }

    void initLayout() {
        messageLayout = stub.findViewById(R.id.message_layout);
        messageTimeTextView = stub.findViewById(R.id.message_time_text_view);
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }

    public abstract void updateMessageViewPosition(int messageViewPosition);

    public abstract void onClick();

    abstract int getStubLayout();

}
