package com.obletec.howler.ui;

/**
 * Listener for volume key down.
 */
public interface OnVolumeKeyDownListener {
    /**
     * One callback per key direction; down and up are handled separately.
     */
    void onVolumeDown();

    void onVolumeUp();
}
