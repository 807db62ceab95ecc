/*
 * Callback that receives the Room the user has checked.
 */
package com.obletec.howler.ui.room;

import com.obletec.howler.room.Room;

public interface OnRoomCheckedListener {

    void onRoomChecked(Room room);
}
