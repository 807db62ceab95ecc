/*
 * Remote event holding a list of user distances. On execute it builds a map from the other member
 * of each fully populated room to that room. For each "distances" entry whose user_id matches, it
 * sets the room's distance and saves it through the RoomManager.
 */
package com.obletec.howler.event;

import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLocationUpdateEvent extends RemoteEvent {

    private JSONArray distanceArray;
    private final RoomManager roomManager;
    private Me me;

    public RemoteLocationUpdateEvent(JSONObject jsonObject, RoomManager roomManager, Me me) throws JSONException {
        super(jsonObject);
        this.roomManager = roomManager;
        // Throws JSONException when "distances" is missing, so the factory fails and no event is
        // built.
        this.distanceArray = jsonObject.getJSONArray("distances");
        this.me = me;
    }

    @Override
    public void execute() {
        List<Room> rooms = this.roomManager.getRoomsFullPopulated(this.roomManager.getRoomDAO().getWriteQueue());
        Map<String, Room> roomMap = new HashMap<String, Room>();
        for (Room room : rooms) {
            // Keyed by the member other than Me. If two rooms share that member, the later room in
            // the list replaces the earlier one.
            roomMap.put(room.getOtherMemberId(this.me), room);
        }

        for (int i = 0; i < distanceArray.length(); i++) {
            try {
                JSONObject distanceObject = distanceArray.getJSONObject(i);
                String userId = distanceObject.getString("user_id");
                int distance = distanceObject.getInt("distance");
                Room room = roomMap.get(userId);
                // Distances for users without a room are ignored. A malformed entry is logged and
                // skipped without stopping the rest.
                if (room != null) {
                    room.setDistance(distance);
                    this.roomManager.update(room);
                }
            } catch (JSONException e) {
                ExceptionLogger.getInstance().log(e);
                Log.severe(this, "Parse json error", e);
            }
        }
    }
}
