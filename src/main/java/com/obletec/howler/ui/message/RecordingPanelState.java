package com.obletec.howler.ui.message;

import android.view.View;

import com.obletec.howler.ui.widget.RecordingPanel;
import com.obletec.howler.ui.widget.StickerSelectedListener;

/**
 * Base of the states that show the recording panel. Showing it also fills its sticker strip, and
 * a state that is a StickerSelectedListener receives the panel's sticker events.
 */
public abstract class RecordingPanelState extends ActivityState {

    public RecordingPanelState(MessageActivity activity) {
        super(activity);
    }

    public RecordingPanel getRecordingPanel() {
        return getActivity().recordingPanel;
    }

    public void showRecordingPanel() {
        RecordingPanel panel = getRecordingPanel();
        panel.setStickerFolderPath(getActivity().systemServiceProvider.getStickerFilePath());
        panel.setStickers(getActivity().getStickerManager().getAllStickers());
        panel.setStickerSelectedListener(this instanceof StickerSelectedListener ? (StickerSelectedListener) this : null);
        panel.setVisibility(View.VISIBLE);
        panel.animate().alpha(1.0f).start();
    }

    public void hideRecordingPanel() {
        RecordingPanel panel = getRecordingPanel();
        panel.setStickerSelectedListener(null);
        panel.animate().alpha(0.0f).withEndAction(() -> panel.setVisibility(View.GONE)).start();
    }
}
