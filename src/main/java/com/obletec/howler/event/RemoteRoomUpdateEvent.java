/*
 * Remote event that inserts or updates the room in the "room" field through
 * RoomManager.insertOrUpdateRoom. Any exception is logged and swallowed, so execute always returns
 * normally.
 */
package com.obletec.howler.event;

import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import org.json.JSONObject;

public class RemoteRoomUpdateEvent extends RemoteRoomCreateEvent {

    private JSONObject roomObject;
    private final RoomManager roomManager;

    public RemoteRoomUpdateEvent(JSONObject jsonObject, RoomManager roomManager) {
        super(jsonObject, roomManager);
        this.roomManager = roomManager;
    }

    @Override
    public void execute() {
        try {
            // The object is kept in a field, which is then reassigned on each execute.
            roomObject = this.getJsonObject().getJSONObject("room");
            this.roomManager.insertOrUpdateRoom(roomObject, true);
        } catch (Exception e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body", e);
        }
    }
}
