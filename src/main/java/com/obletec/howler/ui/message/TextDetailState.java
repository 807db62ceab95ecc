/*
 * Shows one text message's detail view while active: entry records a view event and opens the
 * detail, leaving closes it, and the back key returns to the normal state. Both entry and exit
 * report completion at once.
 */
package com.obletec.howler.ui.message;

import com.obletec.howler.message.TextMessage;
import com.obletec.howler.service.EventTracker;

public class TextDetailState extends ActivityState {
    public static final String TAG = TextDetailState.class.getSimpleName();

    private TextMessage currentMessage;

    public TextDetailState(MessageActivity messageActivity, TextMessage message) {
        super(messageActivity);
        currentMessage = message;
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        EventTracker.getInstance().viewText(currentMessage);
        getActivity().showTextMessageDetail(currentMessage);
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        getActivity().closeTextMessageDetail();
        handler.onStateCompleted(this);
    }

    @Override
    public void onBackPressed() {
        getActivity().goToNormalState();
    }
}
