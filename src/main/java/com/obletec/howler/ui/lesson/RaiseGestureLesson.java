/*
 * Teaches the raise-to-listen gesture. start replaces the activity's proximity listener with one
 * that ends the lesson on the first proximity event and still passes every event on to the current
 * state. initLesson builds the bubble: an OK button that also ends the lesson, and an icon made of
 * a faint circle pulsing behind a glyph. Both ways of ending the lesson call finish and report
 * lessonFinished. stop cancels the two pulse animators only when the lesson is running.
 */
package com.obletec.howler.ui.lesson;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.ui.widget.ProximityListener;
import com.obletec.howler.util.ScreenUtils;

public class RaiseGestureLesson extends MessageLesson {
    /**
     * Created and started in initLesson. They repeat without end, so stop has to cancel them
     * explicitly.
     */
    private ObjectAnimator scaleX, scaleY;

    public RaiseGestureLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
    }

    @Override
    public void start() {
        super.start();
        MessageActivity messageActivity = getMessageActivity();

        // The current listener is unregistered before it is replaced, so it stops getting sensor
        // events.
        messageActivity.getProximityListener().unregister();

        messageActivity.setProximityListener(new ProximityListener(messageActivity,
                (boolean proximityOn) -> {
                    // The first proximity event ends the lesson. Every event is still forwarded to
                    // the current state, so the gesture takes effect as usual.
                    if (isRunning()) {
                        finish();
                        EventTracker.getInstance().lessonFinished(EventTracker.RAISE_GESTURE_LESSON);
                    }
                    messageActivity.getCurrentState().proximityStateChanged(proximityOn);
                })
        );

        // Registered after setProximityListener, so the new listener is the one that receives
        // events.
        messageActivity.getProximityListener().register();
    }

    @Override
    public void stop() {
        // The animators exist only after initLesson, so they are cancelled only for a running
        // lesson.
        if (isRunning()) {
            scaleX.cancel();
            scaleY.cancel();
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Gesture;
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();
        getLessonOverlay()
                .setLessonWidth(getLessonWidth())
                .setIcon(R.drawable.ic_tutorial_raise_gesture_bg)
                .setDesc(messageActivity.getString(R.string.tutorial_message_play_desc))
                .setTitleVisibility(View.GONE)
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setConfirmButtonText(messageActivity.getString(R.string.ok))
                .setConfirmButtonOnClick(v -> {
                    // Ends the lesson the same way as the first proximity event, including the
                    // lessonFinished event.
                    finish();
                    EventTracker.getInstance().lessonFinished(EventTracker.RAISE_GESTURE_LESSON);
                });


        // The circle is added before the glyph, so the glyph is drawn on top of the pulsing
        // circle.
        FrameLayout iconImageContainerLayout = getLessonOverlay().getIconImageContainerLayout();
        ImageView animatedImageView = new ImageView(getMessageActivity());
        animatedImageView.setImageResource(R.drawable.lesson_raise_gesture_wave_circle);
        // At 0.3 alpha the pulse stays behind the glyph visually instead of hiding it.
        animatedImageView.setAlpha(0.3f);

        // Each axis pulses from 1x to 2.5x over 400 ms and back until stop. X and Y use separate
        // animators with identical settings so the circle scales uniformly.
        scaleX = ObjectAnimator.ofFloat(animatedImageView, "scaleX", 1f, 2.5f);
        scaleX.setDuration(400);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.REVERSE);
        scaleX.start();

        scaleY = ObjectAnimator.ofFloat(animatedImageView, "scaleY", 1f, 2.5f);
        scaleY.setDuration(400);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.REVERSE);
        scaleY.start();


        // The circle is centered, then moved 7 dp right and 10 dp up; the negative top margin is
        // what moves it upward.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(ScreenUtils.dp2px(getMessageActivity(), 7),
                ScreenUtils.dp2px(getMessageActivity(), -10), 0, 0);
        iconImageContainerLayout.addView(animatedImageView, layoutParams);


        // The glyph uses plain centered params with no margins, unlike the circle.
        ImageView glyphImageView = new ImageView(getMessageActivity());
        glyphImageView.setImageResource(R.drawable.ic_lesson_raise_gesture_glyph);

        layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        iconImageContainerLayout.addView(glyphImageView, layoutParams);

        // lessonStart is recorded once the overlay and animations are built, so it is paired with
        // lessonFinished from either ending.
        EventTracker.getInstance().lessonStart(EventTracker.RAISE_GESTURE_LESSON);
    }

    @Override
    String getLessonName() {
        return EventTracker.RAISE_GESTURE_LESSON;
    }

}
