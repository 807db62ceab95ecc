package com.obletec.howler.event;

import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.util.Log;

import org.json.JSONObject;

/**
 * Remote event carrying a new room, which is inserted
 * or updated from the "room" field of the event body.
 */
public class RemoteRoomCreateEvent extends RemoteEvent {

    private final RoomManager roomManager;


    public RemoteRoomCreateEvent(
        final JSONObject jsonObject,
        final RoomManager roomManager
    ) {
        super(jsonObject);
        this.roomManager = roomManager;
    }

    @Override
    public void execute() {
        // Any exception, not only bad JSON, is logged and swallowed, so the receiver treats the
        // event as handled and advances the last event time.
        try {
            this.roomManager.insertOrUpdateRoom(this.getJsonObject().getJSONObject("room"), true);
        } catch (Exception e) {
            ExceptionLogger.getInstance().log(e);
            Log.severe(this, "Malformed event body", e);
        }
    }
}
