/*
 * Sticker bubble that inflates my_sticker_stub and otherwise behaves exactly as StickerBubbleCell.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public class MyStickerBubbleCell extends StickerBubbleCell {

    public MyStickerBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        return R.id.my_sticker_stub;
    }

}
