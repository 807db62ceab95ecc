/*
 * Shows one photo message inside the pager and reports when its image has finished loading.
 * onCreate reads the message from the arguments. onActivityCreated loads the remote photo URL with
 * the session token or, when that URL is empty, the local file, using a Picasso callback. On
 * success the spinner hides, the loaded flag is set and the handler is told; onFocus repeats that
 * report later, and onDetach cancels a pending request.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.PhotoMessage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class PhotoDetailPageFragment extends RoboFragment {

    @InjectView(R.id.photo_image_view)
    private ImageView photoImageView;

    @InjectView(R.id.loading_progress_bar)
    private ProgressBar loadingProgressBar;

    private PhotoMessage message;

    @Inject
    Session session;

    private OnImageLoadedHandler onImageLoadedHandler;

    /**
     * Set only by the success callback; onFocus uses it to re-report a load that already happened.
     */
    private boolean loaded = false;

    public static PhotoDetailPageFragment newInstance(Message message) {
        PhotoDetailPageFragment photoDetailPageFragment = new PhotoDetailPageFragment();

        Bundle args = new Bundle();
        args.putSerializable(PhotoDetailFragment.MESSAGE, message);

        photoDetailPageFragment.setArguments(args);
        return photoDetailPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = (PhotoMessage)getArguments().getSerializable(PhotoDetailFragment.MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_detail_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onError does nothing, so the spinner stays visible and loaded stays false.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                loadingProgressBar.setVisibility(View.GONE);
                loaded = true;
                if (onImageLoadedHandler != null) {
                    onImageLoadedHandler.onImageLoaded(message);
                }
            }

            @Override
            public void onError() {

            }
        };

        RequestCreator picassoRequestCreator;

        // TextUtils.isEmpty is true for both null and "", so either one selects the local file
        // path.
        if(!TextUtils.isEmpty(message.getPhotoUrl())){
            String url = String.format("%s?access_token=%s", message.getPhotoUrl(),
                    session.getAccessToken());
            picassoRequestCreator = Picasso.with(getActivity()).load(url);
        } else {
            String url = message.getLocalPhotoPath();
            picassoRequestCreator = Picasso.with(getActivity()).load(new File(url));
        }

        // fit scales the image to the view's measured size, and centerInside keeps the whole photo
        // visible without cropping.
        picassoRequestCreator.fit()
                .centerInside().into(photoImageView, callback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Picasso.with(getActivity()).cancelRequest(photoImageView);
    }

    /**
     * The handler may be left null; both the success callback and onFocus check for it before
     * calling.
     */
    public void setOnImageLoadedHandler(OnImageLoadedHandler onImageLoadedHandler) {
        this.onImageLoadedHandler = onImageLoadedHandler;
    }

    public void onFocus() {
        Log.d("MessageDetailPage", "Focus on message "+ message.getEntityId());
        if (loaded && onImageLoadedHandler != null) {
            onImageLoadedHandler.onImageLoaded(message);
        }
    }

    public interface OnImageLoadedHandler {
        void onImageLoaded(PhotoMessage message);
    }

}
