/*
 * A PhotoAttachAudio-series lesson whose bubble, tip pointing down, is placed by the base class
 * above the record button. After layout it lifts the photo button above the overlay so it stays
 * tappable. Only the photo button is rewired while the lesson runs: a tap finishes the lesson and
 * starts recording through PhotoState. The record button keeps whatever listener it already had,
 * and MessageLesson.stop still restores plain handlers on both buttons.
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

public class PhotoAttachAudioLesson extends MessageLesson {
    private final PhotoState photoState;

    public PhotoAttachAudioLesson(PhotoState photoState, SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.photoState = photoState;
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.PhotoAttachAudio;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();

        getLessonOverlay().setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(messageActivity.getResources().getString(R.string.tutorial_attach_audio))
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, 0))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);


        EventTracker.getInstance().lessonStart(EventTracker.PHOTO_MESSAGE_ATTACH_AUDIO_LESSON);
    }

    @Override
    String getLessonName() {
        return EventTracker.PHOTO_MESSAGE_ATTACH_AUDIO_LESSON;
    }

    @Override
    protected void addLessonToMessageActivity() {
        super.addLessonToMessageActivity();
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity messageActivity = getMessageActivity();
                // 12dp exceeds the overlay's 10dp elevation from BaseLesson, and bringToFront
                // reorders it within its parent, so the photo button draws over the overlay.
                // MessageLesson.stop resets the elevation to 0.
                ViewUtils.setElevation(messageActivity.getPhotoButton(), ScreenUtils.dp2px(messageActivity, 12));
                messageActivity.getPhotoButton().bringToFront();
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void handleSendMessageButtonsEvent() {
        // Replaces the base behaviour: the photo tap goes to photoState.startRecording instead of
        // the current state's onPhotoButtonClicked. finish runs first so cleanup happens before
        // recording starts.
        getMessageActivity().getPhotoButton().setOnPhotoButtonClickedListener(uploadButton -> {
            finish();
            photoState.startRecording();
            EventTracker.getInstance().lessonFinished(EventTracker.PHOTO_MESSAGE_ATTACH_AUDIO_LESSON);
        });
    }
}
