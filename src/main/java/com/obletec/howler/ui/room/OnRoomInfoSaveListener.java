/*
 * Callback fired when saving room info finishes, given an Exception argument.
 */
package com.obletec.howler.ui.room;

public interface OnRoomInfoSaveListener {

    void onSaveFinished(Exception e);
}
