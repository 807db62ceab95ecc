/*
 * Text bubble inflated from my_text_stub, with views and click handling inherited from
 * TextBubbleCell.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public class MyTextBubbleCell extends TextBubbleCell {

    public MyTextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);

    }

    @Override
    int getStubLayout() {
        return R.id.my_text_stub;
    }

    /**
     * No-op: position in the list does not change this bubble.
     */
    @Override
    public void updateMessageViewPosition(int messageViewPosition) {

    }
}
