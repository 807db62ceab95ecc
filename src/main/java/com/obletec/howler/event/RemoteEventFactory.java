/*
 * Turns one event JSON object into the matching RemoteEvent subclass, chosen by its "type" string,
 * and wires it to the collaborator it acts on. It looks up the message, room, user and invitation
 * managers, Me and the web socket client from the HowlerService on each call. EventReceiver calls
 * it for every event in a batch and catches anything it throws.
 */
package com.obletec.howler.event;

import com.obletec.howler.HowlerService;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory of remote events.
 */
public class RemoteEventFactory {

    private final HowlerService service;

    public RemoteEventFactory(final HowlerService service) {
        this.service = service;
    }


    public RemoteEvent createRemoteEvent(JSONObject jsonObject) throws JSONException, UnknownEventTypeException {
        // Throws JSONException when "type" is missing, and comparison is exact and case-sensitive.
        String type = jsonObject.getString("type");

        RemoteEvent event;

        // All collaborators are fetched on every call, including those the chosen event does not
        // use.
        MessageManager messageManager = service.getMessageManager();
        WebSocketClient webSocketClient = service.getWebSocketClient();
        RoomManager roomManager = service.getRoomManager();
        ObletecUserManager obletecUserManager = service.getObletecUserManager();
        Me me = service.getMe();
        InvitationManager invitationManager = service.getInvitationManager();

        if (type.equals("ping")) {
            event = new RemotePingEvent(jsonObject, webSocketClient);
        } else if (type.equals("message_arrive")) {
            event = new RemoteMessageArriveEvent(jsonObject, messageManager);
        } else if (type.equals("room_create")) {
            event = new RemoteRoomCreateEvent(jsonObject, roomManager);
        } else if (type.equals("room_update")) {
            event = new RemoteRoomUpdateEvent(jsonObject, roomManager);
        } else if (type.equals("user_update")) {
            event = new RemoteUserUpdateEvent(jsonObject, obletecUserManager);
        } else if (type.equals("contact_update")) {
            event = new RemoteContactUpdateEvent(jsonObject, me);
        } else if (type.equals("request_connection")) {
            event = new RemoteRequestConnectionEvent(jsonObject, invitationManager);
        } else if (type.equals("location_update")) {
            event = new RemoteLocationUpdateEvent(jsonObject, roomManager, me);
        } else {
            // Any other type, such as "Ping" with a capital letter, ends here. processEvents logs
            // it and moves on to the next event.
            throw new UnknownEventTypeException(type);
        }

        return event;
    }

}
