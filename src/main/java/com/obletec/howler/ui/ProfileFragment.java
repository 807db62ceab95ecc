/*
 * Shows a dialog-style profile card for the other member of a room: avatar, display name, zodiac
 * sign and signature. setRoom stores the room and redraws only when a view already exists.
 * onCreateView binds the views and then calls reloadRoom, so a room set before the dialog is shown
 * is drawn as soon as the view is created. reloadRoom draws nothing while the room is null, and
 * leaves the horoscope and signature views unchanged when the other member cannot be found.
 */
package com.obletec.howler.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.AvatarUtils;
import com.obletec.howler.util.FileUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import roboguice.fragment.RoboDialogFragment;

public class ProfileFragment extends RoboDialogFragment {

    private static final String TAG = "ProfileFragment";

    private ImageView avatarBackgroundImageView;
    private ImageView avatarImageView;
    private Button closeButton;
    private TextView nameTextView;
    private TextView signatureTextView;
    /**
     * Not kept in the arguments bundle, so after the fragment is recreated it is null until
     * setRoom is called again.
     */
    private Room room;
    private ImageView horoscopeImageView;
    private TextView horoscopeTextView;

    @Inject private Me me;
    @Inject private Session session;
    @Inject private ObletecUserManager obletecUserManager;
    @Inject private RoomManager roomManager;

    public static ProfileFragment newInstance() {
        // The bundle stays empty; newInstance passes no data.
        Bundle args = new Bundle();
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own size attributes decide the card size.
        View view = inflater.inflate(R.layout.fragment_profile, null);
        avatarBackgroundImageView = (ImageView) view.findViewById(R.id.avatar_background_image_view);
        avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
        nameTextView = (TextView) view.findViewById(R.id.name_text_view);
        signatureTextView = (TextView) view.findViewById(R.id.desc_text_view);
        closeButton = (Button) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(v -> dismiss());

        horoscopeImageView = (ImageView) view.findViewById(R.id.horoscope_image_view);
        horoscopeTextView = (TextView) view.findViewById(R.id.horoscope_text_view);

        // A transparent window background lets only the layout's own shapes show around the card.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        reloadRoom();
        return view;
    }

    private void reloadRoom() {
        if (room != null) {
            // A local placeholder image and colour are shown first, and a network image, if any,
            // replaces them.
            int avatarResId = AvatarUtils.getAvatarResId(room, me);
            int backgroundColor = AvatarUtils.getAvatarColor(room, me);

            avatarImageView.setImageResource(avatarResId);
            avatarBackgroundImageView.setImageDrawable(new ColorDrawable(backgroundColor));

            // Set avatar images here.
            if (room.getAvatarURL() != null) {
                // fit() scales the image to the view's bounds; on success the coloured background
                // is cleared so it no longer shows behind the photo, and on failure the
                // placeholder stays and only a log line is written.
                Picasso.with(getActivity()).load(FileUtils.getAvatarUrl(
                        room.getAvatarURL(), session)).fit().into(
                        avatarImageView, new Callback() {
                            @Override public void onSuccess() {
                                avatarBackgroundImageView.setImageDrawable(null);
                            }

                            @Override public void onError() {
                                Log.e(TAG, "Load avatar image error!");
                            }
                        });
            }

            nameTextView.setText(roomManager.getDisplayName(room));

            // The profile shows the room member who is not the current user.
            String displayUserId = room.getOtherMemberId(me);

            // Get the user info of the other member
            User user = obletecUserManager.getUserById(displayUserId);

            if(user != null) {
                String horoscope = user.getHoroscope();
                if (horoscope != null) {
                    // Example: "Leo" becomes "leo", giving the drawable name ic_zodiac_leo_24dp
                    // and the string name horo_leo.
                    horoscope = horoscope.toLowerCase();
                }

                // Formatted before the empty check; for a null sign the result is never used,
                // because the next branch takes the help icon.
                String horoscopeDrawableName = String.format("ic_zodiac_%s_24dp", horoscope);
                // A null or empty sign shows the help icon and a question mark.
                if(TextUtils.isEmpty(horoscope)) {
                    horoscopeImageView.setImageResource(R.drawable.ic_help_black_24dp);
                    horoscopeTextView.setText("?");
                } else {
                    // Resources are looked up by name at run time, and getIdentifier returns 0
                    // when no resource has that name.
                    int horoscopeResId = getResources()
                            .getIdentifier(horoscopeDrawableName, "drawable",
                                    getActivity().getPackageName());

                    String horoscopeStringName = String.format("horo_%s", horoscope);

                    int horoscopeStringResId = getResources()
                            .getIdentifier(horoscopeStringName, "string",
                                    getActivity().getPackageName());

                    horoscopeImageView.setImageResource(horoscopeResId);
                    horoscopeTextView.setText(horoscopeStringResId);
                }

                // Set the signature of the other user
                String signature = user.getSignature();
                // An empty or missing signature falls back to a placeholder string.
                if(TextUtils.isEmpty(signature)) {
                    signatureTextView.setText(R.string.empty_signature);
                } else {
                    signatureTextView.setText(signature);
                }
            }
        }
    }

    public void setRoom(Room room) {
        this.room = room;
        // getView is null until onCreateView has run, so in that case drawing waits for
        // onCreateView's own reloadRoom call.
        if (getView() != null) {
            reloadRoom();
        }
    }

}
