/*
 * Keeps the local invitation table in step with the server and tells listeners about incoming
 * invitations. Incoming requests are written through InvitationDAO and then announced on
 * mainHandler. Outgoing invitations are stored locally first, then posted to the connections
 * endpoint, and rolled back if that request fails. The has* checks read the same table in one
 * direction or the other, relative to the current user from Me.
 */
package com.obletec.howler.invitation;

import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.Handler;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.service.http.HttpException;
import com.obletec.howler.user.Me;
import com.obletec.howler.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationManager {

    /**
     * A copy-on-write set, so listeners can be added or removed while the main-thread loop in
     * handleRequestFromUser iterates it.
     */
    private final Set<ReceiveNewInvitationListener> newInvitationListeners = new CopyOnWriteArraySet<>();

    public interface SendInvitationHandler {
        public void onInvitationSent(Exception e, Invitation invitation);
    }

    public interface ReceiveNewInvitationListener {
        public void onInvitationReceived(Invitation invitation);
    }

    InvitationDAO invitationDAO;
    Me me;
    HttpClient httpClient;
    Handler mainHandler;

    public InvitationManager(Me me, InvitationDAO invitationDAO,
                             HttpClient httpClient, Handler mainHandler) {
        this.invitationDAO = invitationDAO;
        this.me = me;
        this.httpClient = httpClient;
        this.mainHandler = mainHandler;
    }

    public void handleRequestFromUser(final String fromUserId, final String toUserId) {
        final Invitation invitation = new Invitation(fromUserId, toUserId);
        try {
            // Waits for the insert to finish, so listeners hear only about invitations that were
            // stored. An interrupt or failed insert logs and returns without any notification.
            invitationDAO.insert(invitation).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.severe(this, "Fail to insert invitation with error: " + e.getLocalizedMessage());
            e.printStackTrace();
            return;
        }
        // Listeners are called on the main handler's thread, not on the caller's thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiveNewInvitationListener listener : newInvitationListeners) {
                    listener.onInvitationReceived(invitation);
                }
            }
        });
    }

    public void addNewInvitationListener(ReceiveNewInvitationListener listener) {
        newInvitationListeners.add(listener);
    }

    public void removeNewInvitationListener(ReceiveNewInvitationListener listener) {
        newInvitationListeners.remove(listener);
    }

    public void clearInvitationRelatedToUser(String userId) {
        // The boolean outcome of the delete is discarded.
        invitationDAO.deleteInvitationRelatedToUser(userId);
    }

    public void sendInvitation(String toUserId, String roomId, final SendInvitationHandler handler) {
        // Reuses an existing invitation from the current user to toUserId if there is one.
        // Otherwise it creates one and starts its insert without waiting for it.
        Invitation invitation = invitationDAO.getInvitation(me.getUserId(), toUserId);
        if (invitation == null) {
            invitation = new Invitation(me.getUserId(), toUserId);
            invitationDAO.insert(invitation);
        }
        final Invitation invitationToProcess = invitation;

        // The tracking event is sent before the request, whatever the request's outcome.
        EventTracker.getInstance().sendConnectionRequest();

        JSONObject params = new JSONObject();
        try {
            params.put("to", toUserId);
            params.put("room_id", roomId);
        } catch (JSONException e) {
            throw new RuntimeException("fail to create connections payload", e);
        }
        // The body carries the recipient id as "to" plus the room id. A JSON failure building it
        // becomes a RuntimeException before any request is made.
        httpClient.post("/connections", null, params, new HttpClient.HttpResponseHandler() {
            @Override
            public void onResponse(HttpException e, JSONObject response) {
                if (e != null) {
                    // On an HTTP error, the local invitation is removed again so it doesn't
                    // linger. This happens even if it was found already stored rather than just
                    // inserted.
                    invitationDAO.remove(invitationToProcess);
                }
                // The handler is optional; when present, it gets the error (null on success) and
                // the invitation in both cases.
                if (handler != null) {
                    handler.onInvitationSent(e, invitationToProcess);
                }
            }
        });
    }

    public boolean hasInvitationFromUser(String otherUserId) {
        // Looks for an invitation sent by the other user to me. hasInvitationToUser checks the
        // opposite direction.
        return invitationDAO.getInvitation(otherUserId, me.getUserId()) != null;
    }

    public boolean hasInvitationToUser(String otherUserId) {
        return invitationDAO.getInvitation(me.getUserId(), otherUserId) != null;
    }
}
