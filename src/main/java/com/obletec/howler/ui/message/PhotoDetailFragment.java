/*
 * Shows a swipeable viewer of photo messages with an overlay for the sender, date and audio
 * controls. The starting message comes from the arguments. Its recipient is used to load all photo
 * messages for the same recipient into a pager, whose adapter builds one page fragment per message
 * and tracks the live pages by position. Scrolling refreshes the overlay, and when the pager
 * settles, the page at that position gets onFocus so it can report an image that has already
 * loaded. Done, play, tap, drag and image-load events go to the current state object of the
 * hosting MessageActivity. setCurrentMessage relies on the adapter, which is built in
 * onActivityCreated.
 */
package com.obletec.howler.ui.message;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.message.PhotoMessage;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.ui.widget.PlayButtonIcon;
import com.obletec.howler.util.FileUtils;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.TimeUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class PhotoDetailFragment extends RoboFragment implements PhotoDetailPageFragment.OnImageLoadedHandler {

    public static final String TAG = "PhotoDetailFragment";

    /**
     * Argument key for the serialized message; the page fragment uses the same key for its own
     * arguments.
     */
    public static final String MESSAGE = "message";

    @InjectView(R.id.info_layout)
    View infoLayout;

    @InjectView(R.id.control_bg)
    View controlBackgroundView;

    @InjectView(R.id.done_button)
    ImageButton doneButton;

    @InjectView(R.id.play_button)
    FrameLayout playButton;

    @InjectView(R.id.play_button_icon)
    PlayButtonIcon playButtonIcon;

    @InjectView(R.id.image_view_pager)
    ViewPager imageViewPager;

    @InjectView(R.id.sender_avatar_image_view)
    ImageView senderAvatarImageView;

    @InjectView(R.id.sender_name_text_view)
    TextView senderNameTextView;

    @InjectView(R.id.message_date_text_view)
    TextView messageDateTextView;

    @InjectView(R.id.message_duration_text_view)
    TextView messageDurationView;

    @InjectView(R.id.message_progress_bar)
    ProgressBar messageProgressBar;

    @Inject
    Session session;

    @Inject
    MessageManager messageManager;

    @Inject
    LocalizationService localizationService;

    /**
     * Its details are shown in the overlay, and it is the message passed to the play action and
     * matched in onImageLoaded. It is replaced when the pager settles or when setCurrentMessage is
     * called.
     */
    private PhotoMessage currentMessage;

    /**
     * True while the controls are slid off screen; toggleFullScreen inverts it.
     */
    private boolean isFullScreen = false;

    private ImagePageAdapter imagePageAdapter;

    /**
     * The message travels in the arguments bundle rather than a field, so a recreated fragment
     * reads it back in onCreate.
     */
    public static PhotoDetailFragment newInstance(PhotoMessage message) {
        PhotoDetailFragment messageDetailFragment = new PhotoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(MESSAGE, message);
        messageDetailFragment.setArguments(bundle);
        return messageDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentMessage = (PhotoMessage)getArguments().getSerializable(MESSAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_detail, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The order of this list defines the pager positions; only photo-type messages to the same
        // recipient are included, with null for the second filter.
        List<Message> messageList = messageManager.getMessages(
                currentMessage.getTo(), null,PhotoMessage.MESSAGE_TYPE);

        // Pages are added to the same fragment manager as this fragment, not a child manager, so
        // onDetach has to remove them from the activity's manager.
        imagePageAdapter = new ImagePageAdapter(getFragmentManager(), messageList);

        imageViewPager.setAdapter(imagePageAdapter);
        imageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rounds to the nearest page, so the overlay switches once a swipe passes halfway.
                // For example, position 2 with offset 0.6 gives round(2.6) = 3, while offset 0.4
                // gives 2.
                int finalPosition = Math.round(position + positionOffset);
                Message newMessage = imagePageAdapter.getMessage(finalPosition);
                updateMessageDetail((PhotoMessage)newMessage);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Assumes the host activity is a MessageActivity; the cast throws otherwise.
                MessageActivity messageActivity = (MessageActivity)getActivity();
                ActivityState currentState = messageActivity.getCurrentState();

                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // When the pager is idle, its current item is the settled page, and that
                        // page's message becomes current.
                        int position = imageViewPager.getCurrentItem();
                        currentMessage = (PhotoMessage)imagePageAdapter.getMessage(position);
                        Log.d(TAG, "Focus to position " + position + " message "+currentMessage.getEntityId());
                        // The settled page was registered by instantiateItem. Its onFocus re-sends
                        // a load event that onImageLoaded ignored while another message was
                        // current.
                        PhotoDetailPageFragment pageFragment = imagePageAdapter.getRegisteredFragment(position);
                        pageFragment.onFocus();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        currentState.onImageViewPagerDragging();
                        break;
                    default:
                        break;
                }

            }
        });

        doneButton.setOnClickListener(v->{
            getActivity().onBackPressed();
        });

        GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new ViewPagerTapGestureListener());
        // The tap detector sees every touch, but returning false leaves the event unconsumed by
        // this listener, so the pager's own touch handling still runs; a single tap toggles full
        // screen.
        imageViewPager.setOnTouchListener((v, event) -> {
            tapGestureDetector.onTouchEvent(event);
            return false;
        });

        playButton.setOnClickListener(v->{
            MessageActivity messageActivity = (MessageActivity)getActivity();
            // The state object decides how to handle play for the message currently shown.
            messageActivity.getCurrentState().onPlayButtonClick(currentMessage);
        });

        // Jumps to the starting message without animation and fills the overlay.
        setCurrentMessage(currentMessage, false);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Page fragments live in the activity's fragment manager. When the activity is not
        // finishing, every PhotoDetailPageFragment there is removed in one transaction.
        // commitAllowingStateLoss lets the commit go through even after state has been saved.
        if (!getActivity().isFinishing()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof PhotoDetailPageFragment) {
                    fragmentTransaction.remove(fragment);
                }
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void setCurrentMessage(PhotoMessage currentMessage, boolean smoothScroll) {

        this.currentMessage = currentMessage;
        // Finds the message by equality in the pager list; indexOf returns -1 when it is absent.
        int currentIndex = imagePageAdapter.indexOfMessage(currentMessage);
        imageViewPager.setCurrentItem(currentIndex, smoothScroll);
        updateMessageDetail(currentMessage);

    }

    private void updateMessageDetail(PhotoMessage message){

        // The avatar request uses the small-photo variant of the sender's avatar with the session
        // access token appended as a query parameter.
        String avatarUrl = String.format("%s?access_token=%s", FileUtils.generateSmallPhoto(message.getSenderUser().getAvatarURL()),
                session.getAccessToken());

        senderNameTextView.setText(message.getSenderUser().getName(
                localizationService.getString("user_default_name", "Guest")));

        messageDateTextView.setText(TimeUtils.timeStampToDateFormat(message.getCreatedTime()));

        Picasso.with(getActivity()).load(avatarUrl).fit()
                .placeholder(R.drawable.default_photo).into(senderAvatarImageView);

        // For messages with audio, the progress bar max is set to the duration in milliseconds,
        // which updateMessageProgress scales against. Otherwise the duration text and progress bar
        // are GONE, while the play button is INVISIBLE so it keeps its layout space.
        if(message.hasAudio()){
            messageDurationView.setVisibility(View.VISIBLE);
            messageDurationView.setText(TimeUtils.milliSecondsToDurationTimeFormat(message.getDuration().longValue()));
            playButton.setVisibility(View.VISIBLE);
            messageProgressBar.setVisibility(View.VISIBLE);
            messageProgressBar.setMax(message.getDuration().intValue());

        } else {
            messageDurationView.setVisibility(View.GONE);
            messageProgressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onImageLoaded(PhotoMessage message) {

        // Neighbouring pages preload and fire too, so only the load of the message currently shown
        // is forwarded; the others are re-reported through onFocus when they settle.
        if (currentMessage.equals(message)) {
            Log.d(TAG, "Image "+message.getEntityId()+" loaded");
            getMessageActivityCurrentState().onImageLoaded(message);
        }
    }

    private ActivityState getMessageActivityCurrentState(){
        return ((MessageActivity)getActivity()).getCurrentState();
    }

    /**
     * progress is a fraction of the max; with a max of 8000 ms, 0.25 sets the bar to 2000. The
     * null check covers calls made before the views are injected.
     */
    public void updateMessageProgress(float progress) {
        if (messageProgressBar != null) {
            messageProgressBar.setProgress((int)(messageProgressBar.getMax() * progress));
        }
    }

    /**
     * Entering full screen fades the control background to 0 and slides the info, play and done
     * views down 200dp over 300 ms, with start delays of 0, 50 and 100 ms for a staggered effect.
     * Leaving reverses this to alpha 1 and translation 0. The state object is notified in both
     * directions.
     */
    public void setFullScreen(boolean fullScreen) {

        if (fullScreen) {
            controlBackgroundView.animate().alpha(0).setDuration(300);
            float offsetY = ScreenUtils.dp2px(getActivity(), 200);
            infoLayout.animate().translationY(offsetY).setInterpolator(new DecelerateInterpolator()).setDuration(300);
            playButton.animate().translationY(offsetY).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(50);
            doneButton.animate().translationY(offsetY).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(100);
            isFullScreen = true;
        } else {
            controlBackgroundView.animate().alpha(1).setDuration(300);
            infoLayout.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(300);
            playButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(50);
            doneButton.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(300).setStartDelay(100);
            isFullScreen = false;
        }

        getMessageActivityCurrentState().onImageViewerToggleFullScreen();

    }

    public void toggleFullScreen() {
        setFullScreen(!isFullScreen);
    }

    public void setControlState(boolean isPlaying) {
        // The icon animation receives the inverse of isPlaying.
        playButtonIcon.doAnimate(!isPlaying);
    }


    private class ViewPagerTapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleFullScreen();
            return true;
        }
    }

    /**
     * FragmentStatePagerAdapter creates and destroys page fragments as they enter and leave the
     * pager's range. registeredFragments mirrors which ones are currently alive.
     */
    private class ImagePageAdapter extends FragmentStatePagerAdapter {

        private final List<Message> messageList;

        public ImagePageAdapter(FragmentManager fm, List<Message> messageList) {
            super(fm);
            this.messageList = messageList;
        }

        @Override
        public Fragment getItem(int position) {
            PhotoDetailPageFragment fragment = PhotoDetailPageFragment.newInstance(messageList.get(position));
            // Each newly created page reports its image loads to this fragment.
            fragment.setOnImageLoadedHandler(PhotoDetailFragment.this);
            return fragment;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        public int indexOfMessage(Message message) {
            return messageList.indexOf(message);
        }

        public Message getMessage(int position) {
            return messageList.get(position);
        }


        /**
         * Keyed by pager position and filled between instantiateItem and destroyItem;
         * getRegisteredFragment returns null for positions not held.
         */
        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public PhotoDetailPageFragment getRegisteredFragment(int position) {
            return (PhotoDetailPageFragment) registeredFragments.get(position);
        }
    }

}
