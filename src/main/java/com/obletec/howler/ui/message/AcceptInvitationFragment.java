/*
 * Shows a received invitation from the other room member and lets the user accept or ignore it.
 * Both buttons work on the other member's id, which is read from the host MessageActivity's room
 * each time it is needed, so the fragment must be attached to a MessageActivity. Accepting sends
 * an invitation back through InvitationManager while the activity shows its processing dialog,
 * then notifies the accepted listener or shows an error. Ignoring clears the related invitation
 * and notifies the ignored listener.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.invitation.InvitationManager;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.User;

import roboguice.fragment.RoboFragment;

public class AcceptInvitationFragment extends RoboFragment {

    /**
     * Both listeners are optional; when they are null the buttons still do their InvitationManager
     * work.
     */
    private onInvitationAcceptedListener acceptedListener;
    private onInvitationIgnoredListener ignoredListener;

    @Inject InvitationManager invitationManager;
    @Inject ObletecUserManager userManager;
    @Inject LocalizationService localizationService;

    /**
     * Takes no arguments; the room and the users are read from the host activity when the view is
     * built.
     */
    public static AcceptInvitationFragment newInstance() {
        AcceptInvitationFragment fragment = new AcceptInvitationFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accept_invitation, container, false);

        Button ignoreButton = (Button) rootView.findViewById(R.id.fragment_ignore_invitation_button);
        ignoreButton.setOnClickListener((view) -> {
            // The invitation is cleared before the listener runs, so the listener already sees the
            // cleared state.
            invitationManager.clearInvitationRelatedToUser(getOtherMemberId());
            if(ignoredListener != null) {
                ignoredListener.onInvitationIgnored();
            }
        });

        Button agreeButton = (Button) rootView.findViewById(R.id.fragment_accept_invitation_button);
        agreeButton.setOnClickListener((view) -> {
            MessageActivity activity = (MessageActivity)getActivity();
            activity.showProcessing(false);
            // Accepting is done by sending an invitation to the other member in the same room. The
            // callback hides the processing dialog before it checks the error, so the dialog
            // closes whether the call succeeds or fails.
            invitationManager.sendInvitation(getOtherMemberId(), getRoomId(), (e, invitation) -> {
                activity.hideProcessingDialog();

                if(e != null) {
                    activity.showErrorDialog(e.getLocalizedMessage());
                } else {

                    if(acceptedListener != null) {
                        acceptedListener.onInvitationAccepted();
                    }
                }
            });
        });

        // The name is read once, when the view is created; getName is given a localized default
        // name with "Guest" as the fallback for that lookup.
        User otherUser = userManager.getUserById(getOtherMemberId());

        TextView invitationText = (TextView) rootView.findViewById(R.id.fragment_accept_invitation_text);
        invitationText.setText(String.format(getString(R.string.invitation_received),
                otherUser.getName(localizationService.getString("user_default_name", "Guest"))));

        return rootView;
    }

    public void setAcceptedListener(onInvitationAcceptedListener listener) {
        this.acceptedListener = listener;
    }

    public void setIgnoredListener(onInvitationIgnoredListener listener) {
        this.ignoredListener = listener;
    }

    /**
     * Casts the host to MessageActivity and asks its room for the member that is not the current
     * user.
     */
    private String getOtherMemberId() {
        final MessageActivity activity = (MessageActivity)getActivity();
        return activity.getRoom().getOtherMemberId(activity.getMe());
    }

    private String getRoomId() {
        final MessageActivity activity = (MessageActivity)getActivity();
        return activity.getRoom().getId();
    }

    public interface onInvitationAcceptedListener {
        void onInvitationAccepted();
    }

    public interface onInvitationIgnoredListener {
        void onInvitationIgnored();
    }
}
