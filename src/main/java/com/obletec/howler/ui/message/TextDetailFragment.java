/*
 * Shows one text message in full. The message travels as a Serializable argument from newInstance,
 * is read back in onCreate and written into the content view once the activity is created.
 * setCurrentMessage swaps the shown message later, and the close button hands control to the
 * activity's back handling.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.message.TextMessage;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class TextDetailFragment extends RoboFragment {
    public static final String TAG = "TextDetailFragment";
    public static final String MESSAGE = "message";

    private TextMessage currentMessage;

    @InjectView(R.id.close_button)
    FloatingActionButton closeButton;
    @InjectView(R.id.content_text_view)
    TextView contentTextView;

    public static TextDetailFragment newInstance(TextMessage message) {
        TextDetailFragment textDetailFragment = new TextDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MESSAGE, message);
        textDetailFragment.setArguments(bundle);
        return textDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments, so the message is available again when the system recreates the
        // fragment.
        currentMessage = (TextMessage) getArguments().getSerializable(MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreate because the injected views exist only after the layout
        // is inflated.
        updateMessageDetail(currentMessage);

        closeButton.setOnClickListener(view -> {
            getActivity().onBackPressed();
        });
    }

    /**
     * Needs the view to exist, since the text is written to contentTextView straight away.
     */
    public void setCurrentMessage(TextMessage currentMessage) {
        this.currentMessage = currentMessage;
        updateMessageDetail(currentMessage);
    }

    private void updateMessageDetail(TextMessage message) {
        contentTextView.setText(message.getText());
    }
}
