/*
 * Audio or photo bubble that inflates my_message_stub. Unlike the member variant, it applies no
 * per-position layout type.
 */
package com.obletec.howler.ui.message.cell;

import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;

public class MyAudioBubbleCell extends AudioBubbleCell {


    public MyAudioBubbleCell(View itemView, MessageRecyclerAdapter messageRecyclerAdapter, Message message) {
        super(itemView, messageRecyclerAdapter, message);
    }

    @Override
    int getStubLayout() {
        return R.id.my_message_stub;
    }
}
