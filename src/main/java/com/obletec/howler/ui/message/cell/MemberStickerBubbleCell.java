/*
 * Sticker bubble that only chooses member_sticker_stub; StickerBubbleCell supplies its views,
 * click handling and no-op position update.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public class MemberStickerBubbleCell extends StickerBubbleCell {


    public MemberStickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        return R.id.member_sticker_stub;
    }
}
