/*
 * Hosts a panel that shows one of four views (photo source choice, camera preview, photo review or
 * voice recording) and a row of sticker buttons. setServiceProvider must run before
 * setMode(RECORDING), any volume change or any sticker tap, because those reach the AudioManager,
 * recorder and player only through the provider. The recorder's progress callbacks drive the wave
 * view and a progress bar scaled to 0..10000, and are also passed on to an optional handler.
 * Tapping a sticker flies a copy of its image to the panel center and then plays its sound.
 * Swiping a sticker upward does the same fly-in and then reports the sticker to the
 * StickerSelectedListener.
 */
package com.obletec.howler.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obletec.howler.R;
import com.obletec.howler.service.AudioRecorder;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.audio.AudioRecorderOnProgressUpdateHandler;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItem;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.sticker.Sticker;
import com.obletec.howler.ui.OnVolumeKeyDownListener;
import com.obletec.howler.util.ScreenUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordingPanel extends FrameLayout implements OnVolumeKeyDownListener {

    /**
     * Progress bar resolution: a recorder ratio of 0.5 maps to 5000, giving much finer steps than
     * a 0..100 range would.
     */
    private static final int RECORDING_PROGRESS_MAX_VALUE = 10000;
    private static final String TAG = "RecordingPanel";
    /**
     * Starts empty, so reloadStickers builds no buttons until setStickers supplies a list;
     * setStickers keeps the caller's list reference itself.
     */
    private List<Sticker> stickers = new ArrayList<>();
    private LinearLayout stickerLinearLayout;
    /**
     * Inner container looked up by id; selection animations add their image copy to it and remove
     * it again, and its width sets where the copy flies to.
     */
    private ViewGroup recordingPanel;
    private WaveView waveView;
    /**
     * First child of the inflated layout; setMode hides each of its children before showing the
     * one for the new mode.
     */
    private FrameLayout bubbleFrameLayout;
    private VolumeSeekBar stickerVolumeSeekBar;
    private ProgressBar recordingProgressBar;
    private LinearLayout selectingImageLinearLayout;
    private FrameLayout reviewPhotoFrameLayout;
    private LinearLayout recordingLinearLayout;
    /**
     * Null until setServiceProvider; setMode(RECORDING), the seek bar listener and playSticker all
     * dereference it.
     */
    private ServiceProvider serviceProvider;
    private OnPhotoSourceSelectedListener onPhotoSourceSelectedListener;
    private ViewGroup cameraPreviewContainer;
    /**
     * Optional second receiver of recorder progress, checked for null on every callback.
     */
    private AudioRecorderOnProgressUpdateHandler onProgressUpdateHandler;
    /**
     * Joined directly to each sticker's cache file name with no separator added, so it must carry
     * its own trailing separator.
     */
    private String stickerFolderPath;
    private String selectedPhotoPath;
    private ImageView selectedImageView;
    private Button attachVoiceButton;
    /**
     * Copied from the recorder once, when the service provider is set.
     */
    private int maxDurationMs;

    public WaveView getWaveView() {
        return waveView;
    }

    public FrameLayout getBubbleFrameLayout() {
        return bubbleFrameLayout;
    }

    public Button getAttachVoiceButton() {
        return attachVoiceButton;
    }

    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;

    }

    /**
     * Each value picks which child of the bubble frame setMode makes visible.
     */
    public enum Mode {
        PREPARE_PHOTO, TAKING_PHOTO, REVIEW_PHOTO, RECORDING
    }

    private long currentRecordingPositionMs;

    /**
     * When null, sticker taps and swipes do nothing: no animation, no playback, no event logging.
     */
    StickerSelectedListener stickerSelectedListener;


    /**
     * Every constructor calls initViews, so all child view fields are filled before any setter can
     * run.
     */
    public RecordingPanel(Context context) {
        super(context);
        initViews();
    }

    public RecordingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RecordingPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Hides every child of the bubble frame, then makes the view for the given mode visible.
     * RECORDING also moves the seek bar to the current voice-call volume, which needs the service
     * provider to be set already.
     */
    public void setMode(Mode mode) {
        for (int i = 0; i < bubbleFrameLayout.getChildCount(); ++i) {
            bubbleFrameLayout.getChildAt(i).setVisibility(View.INVISIBLE);
        }

        switch (mode) {
            case PREPARE_PHOTO:
                selectingImageLinearLayout.setVisibility(View.VISIBLE);
                break;
            case TAKING_PHOTO:
                cameraPreviewContainer.setVisibility(View.VISIBLE);
                break;
            case REVIEW_PHOTO:
                reviewPhotoFrameLayout.setVisibility(View.VISIBLE);
                break;
            case RECORDING:
                recordingLinearLayout.setVisibility(View.VISIBLE);
                stickerVolumeSeekBar.setProgress(serviceProvider.getAudioManager().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
                break;
            default:
                break;
        }
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;

        reloadStickers();
    }

    public void setStickerSelectedListener(StickerSelectedListener stickerSelectedListener) {
        this.stickerSelectedListener = stickerSelectedListener;
    }

    /**
     * Installs this panel's handler on the recorder, copies the recorder's max duration and
     * configures the seek bar from the voice-call stream.
     */
    public void setServiceProvider(final ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;

        final AudioRecorder audioRecorder = serviceProvider.getAudioRecorder();
        audioRecorder.setOnProgressUpdateHandler(new AudioRecorderOnProgressUpdateHandler() {
            @Override
            public void onRecordProgressUpdate(float progressRatio) {
                // The handler field is read on each callback, so it can be set or cleared at any
                // time after this.
                if(onProgressUpdateHandler != null) {
                    onProgressUpdateHandler.onRecordProgressUpdate(progressRatio);
                }

                // Convert the average power in decibels to a linear amplitude
                getWaveView().updateWithAmplitude((float) Math.pow(10.0, audioRecorder.getAveragePower() / 20.0));
                // Scales the 0..1 ratio to 0..10000 and rounds up, so 0.12345 gives 1234.5 and
                // shows as 1235, and any nonzero progress shows as at least 1.
                recordingProgressBar.setProgress((int) Math.ceil(progressRatio * RECORDING_PROGRESS_MAX_VALUE));
            }
        });

        this.setMaxDuration(audioRecorder.getMaxDurationMs());

        setUpStickerVolumeSeekBar();
    }

    /**
     * Gives the seek bar the volume bounds 1 and the voice-call stream's maximum, and writes every
     * reported progress value back to that stream as its volume.
     */
    private void setUpStickerVolumeSeekBar() {
        stickerVolumeSeekBar.setMinVolume(1);
        stickerVolumeSeekBar.setMaxVolume(serviceProvider.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));

        stickerVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is ignored, so progress changes made by setMode and by the volume keys
                // also set the stream volume; flag 0 requests no system volume UI.
                serviceProvider.getAudioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnPhotoSourceSelectedListener(OnPhotoSourceSelectedListener onPhotoSourceSelectedListener) {
        this.onPhotoSourceSelectedListener = onPhotoSourceSelectedListener;
    }

    public void setStickerFolderPath(String stickerFolderPath) {
        this.stickerFolderPath = stickerFolderPath;
    }

    /**
     * Stores the path and has Picasso load the file asynchronously into the review image, resized
     * to the panel dimension resources and center-cropped to fill them.
     */
    public void setSelectedPhotoPath(String selectedPhotoPath) {
        this.selectedPhotoPath = selectedPhotoPath;

        Picasso.with(getContext())
                .load(new File(selectedPhotoPath))
                .resizeDimen(R.dimen.recording_panel_width, R.dimen.recording_panel_height)
                .centerCrop()
                .into(selectedImageView);
    }

    public void setOnProgressUpdateHandler(AudioRecorderOnProgressUpdateHandler onProgressUpdateHandler) {
        this.onProgressUpdateHandler = onProgressUpdateHandler;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // With attachToRoot true, inflate returns this panel itself, so getChildAt(0) below is the
        // first view of the inflated layout and the layout must keep the bubble frame first.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.recording_panel, this, true);
        bubbleFrameLayout = (BubbleFrameLayout) rootView.getChildAt(0);
        recordingPanel = (ViewGroup) rootView.findViewById(R.id.recording_panel);

        waveView = (WaveView) rootView.findViewById(R.id.waveView);

        stickerLinearLayout = (LinearLayout) rootView.findViewById(R.id.effect_content_linear_layout);
        selectingImageLinearLayout = (LinearLayout) rootView.findViewById(R.id.selecting_image_ll);
        reviewPhotoFrameLayout = (FrameLayout) rootView.findViewById(R.id.review_photo_fl);
        selectedImageView = (ImageView) rootView.findViewById(R.id.selected_image_view);
        recordingLinearLayout = (LinearLayout) rootView.findViewById(R.id.recording_ll);
        cameraPreviewContainer = (ViewGroup) rootView.findViewById(R.id.camera_preview_container);
        attachVoiceButton = (Button) rootView.findViewById(R.id.attach_voice_button);
        stickerVolumeSeekBar = (VolumeSeekBar) rootView.findViewById(R.id.sticker_volume_seek_bar);
        recordingProgressBar = (ProgressBar) rootView.findViewById(R.id.recording_progress_bar);
        // Must match RECORDING_PROGRESS_MAX_VALUE, the scale that the progress callback uses.
        recordingProgressBar.setMax(RECORDING_PROGRESS_MAX_VALUE);

        Button takePhotoButton = (Button) rootView.findViewById(R.id.take_photo_button);
        // Both photo-source buttons do nothing while no listener is set.
        takePhotoButton.setOnClickListener((v) -> {
            if (onPhotoSourceSelectedListener != null) {
                onPhotoSourceSelectedListener.onPhotoSourceSelected(OnPhotoSourceSelectedListener.Source.CAMERA);
            }
        });

        Button selectFromCameraRollButton = (Button) rootView.findViewById(R.id.selected_camera_roll_button);
        selectFromCameraRollButton.setOnClickListener((v) -> {
            if (onPhotoSourceSelectedListener != null) {
                onPhotoSourceSelectedListener.onPhotoSourceSelected(OnPhotoSourceSelectedListener.Source.CAMERA_ROLL);
            }
        });
    }

    // Reports upward swipes and single taps on a view
    abstract class SwipeDetect implements OnTouchListener {
        /**
         * Stored after a swipe fires, so the rest of that gesture reports no further swipes until
         * the next ACTION_DOWN.
         */
        private static final int UNSET_Y = -1;
        /**
         * Receives every event after the swipe check and turns a single tap into onClick.
         */
        private final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
        /**
         * Y of the last ACTION_DOWN in the view's coordinates, or UNSET_Y once a swipe has fired.
         */
        private float keyDownY;
        /**
         * Upward travel needed for a swipe: 20 dp converted to pixels.
         */
        private int SWIPE_THRESHOLD = ScreenUtils.dp2px(getContext(), 20);


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    keyDownY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    if (keyDownY == UNSET_Y) {
                        break;
                    }

                    if (keyDownY - event.getY() > SWIPE_THRESHOLD) {
                        onSwipeTop(event);
                        keyDownY = UNSET_Y;
                    }

                    break;
            }
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * Called at most once per gesture, with the event that crossed the threshold.
         */
        public abstract void onSwipeTop(MotionEvent event);

        /**
         * Called from the detector's single-tap-up, with the release event.
         */
        public abstract void onClick(MotionEvent event);

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick(e);
                return super.onSingleTapUp(e);
            }
        }
    }

    /**
     * Replaces every button in the sticker row with one 50 dp button per sticker, in list order.
     * Each button prefers the sticker's cached image under stickerFolderPath and falls back to the
     * sticker's icon path, used as given, when that file is missing.
     */
    private void reloadStickers() {
        stickerLinearLayout.removeAllViews();

        for (int i = 0; i < stickers.size(); ++i) {
            Sticker sticker = stickers.get(i);
            ImageButton imageButton = new ImageButton(getContext());
            String imagePath = stickerFolderPath + sticker.getCacheImageFileName();
            File cachedFile = new File(imagePath);

            if (cachedFile.exists() == false) {
                imagePath = sticker.getIconFilePath();
            } else {
                // Picasso's load(String) reads the string as a URI, so the local file path needs
                // the file: scheme.
                imagePath = "file:" + imagePath;
            }

            Picasso.with(getContext())
                    .load(imagePath)
                    .fit()
                    .into(imageButton);

            imageButton.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtils.dp2px(getContext(), 50), ScreenUtils.dp2px(getContext(), 50)));
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // The empty click listener keeps the button clickable, so it consumes touch gestures
            // and keeps receiving the moves and release that SwipeDetect watches.
            imageButton.setOnClickListener((View v) -> {
            });

            // A swipe up drops the copy 150 dp below the button's top and then reports the
            // sticker. A tap drops it 100 dp below, plays the sticker once the animation ends, and
            // logs the sticker's name right away.
            imageButton.setOnTouchListener(new SwipeDetect() {
                @Override
                public void onSwipeTop(MotionEvent motionEvent) {
                    if (stickerSelectedListener != null) {
                        performStickerSelectionAnimation(imageButton, motionEvent.getRawX(), 150, () -> {
                            stickerSelectedListener.stickerFling(sticker);
                        });
                    }
                }

                @Override
                public void onClick(MotionEvent motionEvent) {
                    if (stickerSelectedListener != null) {
                        performStickerSelectionAnimation(imageButton, motionEvent.getRawX(), 100, () -> {
                            playSticker(sticker);
                        });

                        EventTracker.getInstance().useSFX(sticker.getName());
                    }
                }
            });

            stickerLinearLayout.addView(imageButton);
        }
    }


    /**
     * Uses communication mode when a wired headset is reported and normal mode otherwise, turns
     * the speakerphone on in both cases, and then plays the sticker's remote item at normal speed.
     */
    final void playSticker(Sticker sticker) {
        RemoteAudioPlayer audioPlayer = serviceProvider.getRemoteAudioPlayer();
        RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory = serviceProvider.getRemoteAudioPlayerItemFactory();
        RemoteAudioPlayerItem remoteAudioPlayerItem = remoteAudioPlayerItemFactory.getRemoteItem(sticker);

        AudioManager audioManager = serviceProvider.getAudioManager();

        if (audioManager.isWiredHeadsetOn()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        audioManager.setSpeakerphoneOn(true);
        audioPlayer.play(remoteAudioPlayerItem, RemoteAudioPlayer.PlaybackSpeed.Normal);
    }

    /**
     * Flies a copy of the sticker image into the panel center and fades it out, then calls the
     * handler. Until the button's image has loaded, the copy is empty.
     */
    final void performStickerSelectionAnimation(ImageButton stickerImageButton, float flingStartX, float stickerImageBottomOffSetInDp, final OnAnimationCompleteHandler handler) {
        ImageView stickerProxyImageView = new ImageView(getContext());

        // Same 50 dp size as the sticker buttons.
        int imageDiaInDp = 50;

        int imageDiaInPx = ScreenUtils.dp2px(getContext(), imageDiaInDp);

        stickerProxyImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageDiaInPx, imageDiaInPx));

        // Only a BitmapDrawable yields a bitmap; any other drawable type, or none, leaves the copy
        // with a null image.
        Bitmap stickerBitmap = stickerImageButton.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) stickerImageButton.getDrawable()).getBitmap() : null;

        stickerProxyImageView.setImageBitmap(stickerBitmap);

        float stickerImageTop = stickerImageButton.getY();
        // Starts one image width left of the touch's raw screen X and one width below the button's
        // top. setX and setY work through translation, so the animators below start from these
        // points.
        stickerProxyImageView.setX(flingStartX - imageDiaInPx);
        stickerProxyImageView.setY(stickerImageTop + imageDiaInPx);
        recordingPanel.addView(stickerProxyImageView);

        // Uses integer division: a 1080 px panel and a 150 px image give 540 - 75 = 465, the X
        // that centers the copy.
        float destinationX = recordingPanel.getWidth() / 2 - imageDiaInPx / 2;

        ObjectAnimator translateXAnimator = ObjectAnimator.ofFloat(stickerProxyImageView, "translationX", destinationX);
        translateXAnimator.setDuration(300);
        translateXAnimator.setInterpolator(new DecelerateInterpolator());

        // The farther the sticker is from the center, the higher it jumps before dropping
        float translateYUpFlyDiaInDP = Math.abs(flingStartX - destinationX) / destinationX * 5.0f + 5.0f;
        // The rise is 5 dp at the center plus 5 dp per center-distance. With destinationX at 465
        // and a touch at X 930, |930-465|/465*5+5 gives 10 dp above the button's top.
        ObjectAnimator translateYUpAnimation = ObjectAnimator.ofFloat(stickerProxyImageView, "translationY", stickerImageTop - ScreenUtils.dp2px(getContext(), translateYUpFlyDiaInDP));
        translateYUpAnimation.setDuration(100);
        translateYUpAnimation.setInterpolator(new DecelerateInterpolator());

        // Drops to stickerImageBottomOffSetInDp below the button's top: 150 dp for a swipe, 100 dp
        // for a tap.
        ObjectAnimator translateYDownPlopAnimation = ObjectAnimator.ofFloat(stickerProxyImageView, "translationY", stickerImageTop + ScreenUtils.dp2px(getContext(), stickerImageBottomOffSetInDp));
        translateYDownPlopAnimation.setDuration(200);
        translateYDownPlopAnimation.setInterpolator(new AccelerateInterpolator());

        // The fade runs from 200 ms to 300 ms, and the horizontal move and the rise-then-drop (100
        // + 200 ms) also end at 300 ms.
        ObjectAnimator disappearAnimation = ObjectAnimator.ofFloat(stickerProxyImageView, "alpha", 0.0f);
        disappearAnimation.setDuration(100);
        disappearAnimation.setStartDelay(200);

        AnimatorSet stickerSelectedAnimationSet = new AnimatorSet();
        // Rise, horizontal move and fade start together, and the drop is chained to start when the
        // rise ends.
        stickerSelectedAnimationSet.playTogether(translateXAnimator, translateYUpAnimation, disappearAnimation);
        stickerSelectedAnimationSet.play(translateYDownPlopAnimation).after(translateYUpAnimation);
        stickerSelectedAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes the copy before calling the handler, so each animation leaves no extra
                // view in the panel.
                recordingPanel.removeView(stickerProxyImageView);
                handler.onAnimationCompleted();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        stickerSelectedAnimationSet.start();
    }

    /**
     * Steps the seek bar up one unit, and its change listener applies the new value to the
     * voice-call stream.
     */
    @Override
    public void onVolumeUp() {
        stickerVolumeSeekBar.setProgress(stickerVolumeSeekBar.getProgress() + 1);
    }

    @Override
    public void onVolumeDown() {
        // Same as onVolumeUp, one unit down.
        stickerVolumeSeekBar.setProgress(stickerVolumeSeekBar.getProgress() - 1);
    }

    /**
     * setServiceProvider reads the recorder and audio manager at once, and playSticker fetches the
     * player and item factory again on each play.
     */
    public interface ServiceProvider {
        AudioManager getAudioManager();
        AudioRecorder getAudioRecorder();
        RemoteAudioPlayer getRemoteAudioPlayer();
        RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory();
    }

    /**
     * Runs after the selection animation ends and its image copy has been removed.
     */
    interface OnAnimationCompleteHandler {
        void onAnimationCompleted();
    }
}
