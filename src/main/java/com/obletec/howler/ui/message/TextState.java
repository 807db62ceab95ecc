/*
 * Handles input while the user types a text. The record and photo buttons hand over to their
 * states with every flag set to false, so those states do not come back to waiting. Sending reads
 * the input field, sends any non-empty text and clears the field. Leaving the state hides the soft
 * keyboard.
 */
package com.obletec.howler.ui.message;

import android.text.TextUtils;
import android.widget.EditText;

import com.obletec.howler.ui.widget.PhotoButton;
import com.obletec.howler.util.SoftKeyboardUtils;

/**
 * state for typing and sending a text message
 */
public class TextState extends ActivityState {
    public static final String TAG = TextState.class.getSimpleName();

    public TextState(MessageActivity messageActivity) {
        super(messageActivity);
    }

    @Override
    protected void onEnterState(OnStateChangeHandler handler) {
        handler.onStateCompleted(this);
    }

    @Override
    protected void onLeaveState(OnStateChangeHandler handler) {
        MessageActivity messageActivity = getActivity();
        SoftKeyboardUtils.hideKeyboard(messageActivity, messageActivity.getTextInputEditText());
        handler.onStateCompleted(this);
    }

    @Override
    public void recordButtonTouched() {
        getActivity().goToRecordingState(false, false);
    }

    @Override
    public void onPhotoButtonClicked(PhotoButton image) {
        getActivity().goToPhotoState(false);
    }

    @Override
    public void onTextInputClick() {
        MessageActivity messageActivity = getActivity();
        SoftKeyboardUtils.showKeyboard(messageActivity, messageActivity.getTextInputEditText());
    }

    @Override
    public void onSendTextButtonClick() {
        MessageActivity messageActivity = getActivity();
        EditText messageContentEditText = messageActivity.getTextInputEditText();
        String text = messageContentEditText.getText().toString();
        // Only an empty string is skipped; whitespace-only text is still sent, and the field is
        // cleared only after a send.
        if(!TextUtils.isEmpty(text)) {
            messageActivity.sendTextMessage(text);
            messageContentEditText.setText("");
        }
    }
}
