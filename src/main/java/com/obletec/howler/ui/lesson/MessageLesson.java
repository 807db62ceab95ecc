/*
 * Lessons shown over MessageActivity. start has the subclass configure the overlay in initLesson,
 * then attaches it full-size to main_layout and animates it in. It then rewires the photo and
 * record buttons so that a tap finishes the lesson before doing the normal action. When running,
 * stop restores the plain handlers, detaches the overlay and resets both buttons' elevation to 0.
 */
package com.obletec.howler.ui.lesson;

import android.graphics.Point;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public abstract class MessageLesson extends BaseLesson {
    private MessageActivity messageActivity;
    private RelativeLayout mainLayout;

    public MessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.messageActivity = messageActivity;
    }

    @Override
    public void start() {
        super.start();
        // initLesson runs before the overlay is attached, so it is configured before it is first
        // laid out.
        initLesson();
        addLessonToMessageActivity();

        getLessonOverlay().showLessonLayoutWithAnimation();

        handleSendMessageButtonsEvent();
    }

    @Override
    public void stop() {
        if(isRunning()) {
            restoreSendMessageButtonsEvent();
            removeLessonFromMessageActivity();
            // Resets any elevation a subclass raised while the lesson ran, such as the 12dp given
            // to the photo button by PhotoAttachAudioLesson.
            ViewUtils.setElevation(messageActivity.getRecordButton(), 0.0f);
            ViewUtils.setElevation(messageActivity.getPhotoButton(), 0.0f);
        }
        super.stop();
    }

    public MessageActivity getMessageActivity() {
        return messageActivity;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    abstract void initLesson();
    abstract String getLessonName();

    protected void addLessonToMessageActivity() {
        RelativeLayout.LayoutParams layoutParams;

        mainLayout = (RelativeLayout) messageActivity.getWindow().findViewById(R.id.main_layout);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.addView(getLessonOverlay(), layoutParams);

        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity messageActivity = getMessageActivity();
                Point lessonPoint = new Point();
                lessonPoint.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
                // The bubble bottom sits 16dp above the record button. For example, a record Y of
                // 1700, a bubble height of 400 and 16dp at density 3 (48) give y = 1252. Heights
                // are only known after layout, hence the one-shot listener.
                lessonPoint.y = (int)messageActivity.getRecordButton().getY() -
                        getLessonOverlay().getLessonBubbleLayout().getHeight() - ScreenUtils.dp2px(messageActivity, 16);
                getLessonOverlay().setLessonPosition(lessonPoint);
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    protected void handleSendMessageButtonsEvent() {
        // finish runs first so the lesson stops, restoring plain handlers and removing the
        // overlay. The tap is then forwarded to the current state and the completion is tracked.
        messageActivity.getPhotoButton().setOnPhotoButtonClickedListener(uploadButton -> {
            finish();
            messageActivity.getCurrentState().onPhotoButtonClicked(uploadButton);
            EventTracker.getInstance().lessonFinished(getLessonName());
        });
        messageActivity.getRecordButton().setOnClickListener(view -> {
            finish();
            messageActivity.getCurrentState().recordButtonTouched();
            EventTracker.getInstance().lessonFinished(getLessonName());
        });
    }

    private void restoreSendMessageButtonsEvent() {
        messageActivity.getPhotoButton().setOnPhotoButtonClickedListener(uploadButton -> {
            messageActivity.getCurrentState().onPhotoButtonClicked(uploadButton);
        });
        messageActivity.getRecordButton().setOnClickListener(view -> {
            messageActivity.getCurrentState().recordButtonTouched();
        });
    }

    private void removeLessonFromMessageActivity() {
        // mainLayout is set in addLessonToMessageActivity. This is only reached from stop while
        // running, after start has set it.
        mainLayout.removeView(getLessonOverlay());
    }

    @Override
    public abstract LessonSeries getSeries();
}
