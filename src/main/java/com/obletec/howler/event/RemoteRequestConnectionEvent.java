/*
 * Remote event for a connection request. It reads the "from" and "to" user ids from its body and
 * passes both to InvitationManager.handleRequestFromUser.
 */
package com.obletec.howler.event;

import com.obletec.howler.invitation.InvitationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRequestConnectionEvent extends RemoteEvent {

    private final String fromUserId;
    private final String toUserId;
    private final InvitationManager invitationManager;

    public RemoteRequestConnectionEvent(
        final JSONObject jsonObject,
        final InvitationManager invitationManager
    ) throws JSONException {
        super(jsonObject);
        this.invitationManager = invitationManager;
        // Both fields are required; if either is missing the constructor throws and the event is
        // not built.
        this.fromUserId = jsonObject.getString("from");
        this.toUserId = jsonObject.getString("to");
    }

    @Override
    public void execute() {
        this.invitationManager.handleRequestFromUser(fromUserId, toUserId);
    }
}
