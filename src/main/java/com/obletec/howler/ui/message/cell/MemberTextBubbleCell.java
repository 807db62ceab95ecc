/*
 * Text bubble inflated from member_text_stub; views and click handling come from TextBubbleCell.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public class MemberTextBubbleCell extends TextBubbleCell {

    public MemberTextBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        return R.id.member_text_stub;
    }

    /**
     * No-op: this bubble's look does not change with its position in the list.
     */
    @Override
    public void updateMessageViewPosition(int messageViewPosition) {

    }
}
