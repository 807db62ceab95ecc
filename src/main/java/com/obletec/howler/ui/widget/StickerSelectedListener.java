/*
 * Receives a sticker swiped upward, after its fly-in animation ends.
 */
package com.obletec.howler.ui.widget;

import com.obletec.howler.sticker.Sticker;

public interface StickerSelectedListener {
    void stickerFling(Sticker sticker);
}
