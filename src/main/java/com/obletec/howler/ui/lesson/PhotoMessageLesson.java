/*
 * Guides the user through sending a photo message, with a description bubble that varies by
 * scenario. start turns off the activity's proximity listener, and stop turns it back on. After
 * the first layout pass the photo button is raised to 12 dp elevation and brought to the front,
 * and stop lowers it to 0 dp only if the lesson was running. A tap on the photo button during the
 * lesson goes to the current state first. The code then treats that state as a PhotoState, flags
 * it to start the attach-audio lesson, finishes this lesson and posts the camera or gallery step.
 */
package com.obletec.howler.ui.lesson;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.message.PhotoState;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public class PhotoMessageLesson extends MessageLesson {

    /**
     * Decides both the description string and what a photo-button tap opens: true opens the camera
     * through takePhoto(true), false opens the image picker.
     */
    private final boolean pictureTalkScenarioSelfie;

    public PhotoMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity, boolean pictureTalkScenarioSelfie) {
        super(sharedPreferences, messageActivity);
        this.pictureTalkScenarioSelfie = pictureTalkScenarioSelfie;
    }

    @Override
    public void start() {
        super.start();
        // Proximity events are ignored for the whole lesson; stop registers the listener again.
        getMessageActivity().getProximityListener().unregister();
    }

    @Override
    public void stop() {
        // Restoring the listener and the button's elevation only makes sense if start and the
        // layout callback actually ran, so both are skipped when the lesson is not running.
        if (isRunning()) {
            getMessageActivity().getProximityListener().register();
            ViewUtils.setElevation(getMessageActivity().getPhotoButton(), ScreenUtils.dp2px(getMessageActivity(), 0));
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.PhotoMessage;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();

        int descriptionStringId = pictureTalkScenarioSelfie
                ? R.string.tutorial_message_photo_desc_selfie : R.string.tutorial_message_photo_desc_interesting;
        String pictureTalkScenarioString = messageActivity.getResources().getString(descriptionStringId);

        // The bubble's tip sits at the bottom, offset 40 dp. Icon, title, divider and confirm
        // button are hidden, so only the description shows, and the background is made clickable.
        getLessonOverlay()
                .setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(pictureTalkScenarioString)
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, 40))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);

        EventTracker.getInstance().lessonStart(EventTracker.PHOTO_MESSAGE_ACTION_LESSON);
    }

    @Override
    String getLessonName() {
        return EventTracker.PHOTO_MESSAGE_ACTION_LESSON;
    }

    @Override
    protected void addLessonToMessageActivity() {
        super.addLessonToMessageActivity();
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity messageActivity = getMessageActivity();
                // Add elevation to photo button, so it will be rendered on top of other views
                ViewUtils.setElevation(messageActivity.getPhotoButton(), ScreenUtils.dp2px(messageActivity, 12));
                messageActivity.getPhotoButton().bringToFront();

                // Removed after the first call, so the elevation change and bringToFront happen
                // once, after the button has been laid out.
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void handleSendMessageButtonsEvent() {
        getMessageActivity().getPhotoButton().setOnPhotoButtonClickedListener(b -> {

            // Manually call onPhotoButtonClicked during lesson
            getMessageActivity().getCurrentState().onPhotoButtonClicked(b);
            // The cast assumes onPhotoButtonClicked has just switched the current state to a
            // PhotoState.
            PhotoState photoState = (PhotoState) getMessageActivity().getCurrentState();
            photoState.setShouldStartAttachAudioLesson(true);
            // finish runs before the posted runnable, so the lesson overlay is already dismissed
            // when the camera or picker opens.
            finish();

            // Run the photo dialog later, after onPhotoButtonClicked
            getMessageActivity().getUIThreadHandler().post(() -> {
                if (pictureTalkScenarioSelfie) {
                    photoState.takePhoto(true);
                } else {
                    photoState.selectImage();
                }
            });

            // lessonFinished is recorded right away, not when the posted photo step runs.
            EventTracker.getInstance().lessonFinished(EventTracker.PHOTO_MESSAGE_ACTION_LESSON);
        });
    }
}
