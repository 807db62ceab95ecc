/*
 * Shows a full-screen animated lesson for sound stickers. shouldStart allows it only once the
 * current user has sent more than five messages. start attaches the lesson layout over the main
 * layout, flattens the toolbar, and waits for the first layout pass before building the
 * animations. The animation pops in the speech bubble once, then loops: a hand appears, drags a
 * half-transparent emoji 150 dp up, and vanishes. The loop restarts while the lesson runs. The OK
 * button finishes the lesson, and stop cancels the animation, removes the layout and restores the
 * toolbar to 4 dp.
 */
package com.obletec.howler.ui.lesson;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public class SoundStickerLesson extends BaseLesson {

    /**
     * The comparison is strictly greater: 5 sent messages do not qualify, 6 do.
     */
    private static final int MESSAGE_SENT_THRESHOLD = 5;

    private final MessageActivity messageActivity;
    /**
     * Both are assigned in start and used by stop to detach the overlay.
     */
    private ViewGroup mainLayout;
    private ViewGroup lessonLayout;
    /**
     * Built in startLessonAnimation, after the first layout pass; stop cancels it.
     */
    private AnimatorSet allAnimatorSet;

    public SoundStickerLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.messageActivity = messageActivity;
    }

    @Override
    public void start() {
        super.start();
        EventTracker.getInstance().lessonStart(EventTracker.STICKER_LESSON);
        // Inflated without a parent and then added with MATCH_PARENT params, so it covers the
        // whole main layout.
        lessonLayout = (ViewGroup) messageActivity.getLayoutInflater().inflate(R.layout.sound_sticker_lesson_layout, null, false);
        mainLayout = (RelativeLayout) messageActivity.getWindow().findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainLayout.addView(lessonLayout, layoutParams);

        // The pivot math needs measured widths and heights, so the animation waits for layout. The
        // listener is removed after the first call so the animation is built only once.
        lessonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                startLessonAnimation();
                lessonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Remove toolbar elevation while the lesson is shown
        ViewUtils.setElevation(messageActivity.getToolbar(), 0);
    }

    private void startLessonAnimation() {
        ImageView bubbleImageView = (ImageView) lessonLayout.findViewById(R.id.iv_speech_bubble);
        ImageView emojiImageView = (ImageView) lessonLayout.findViewById(R.id.iv_emoji);
        ImageView handImageView = (ImageView) lessonLayout.findViewById(R.id.iv_hand);
        Button okButton = (Button) lessonLayout.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> {
            finish();
            EventTracker.getInstance().lessonFinished(EventTracker.STICKER_LESSON);
        });

        // The pivot is at bottom center, so the bubble grows from its tail. Integer division
        // applies: a width of 101 px gives pivot 50.
        bubbleImageView.setPivotX(bubbleImageView.getWidth() / 2);
        bubbleImageView.setPivotY(bubbleImageView.getHeight());
        // Scale starts at 0 so the bubble stays invisible during the 200 ms start delay.
        bubbleImageView.setScaleX(0);
        bubbleImageView.setScaleY(0);
        AnimatorSet bubbleShowAnimatorSet = new AnimatorSet();
        bubbleShowAnimatorSet.playTogether(ObjectAnimator.ofFloat(bubbleImageView, "scaleX", 0, 1),
                ObjectAnimator.ofFloat(bubbleImageView, "scaleY", 0, 1));
        bubbleShowAnimatorSet.setStartDelay(200);

        // Both stay hidden until the looping sequence animates them.
        emojiImageView.setAlpha(0);
        handImageView.setAlpha(0);

        AnimatorSet handAppearAnimatorSet = new AnimatorSet();
        // The hand fades in while sliding from 100 dp below up to its laid-out position. This
        // takes 300 ms after a 300 ms delay.
        handAppearAnimatorSet.playTogether(ObjectAnimator.ofFloat(handImageView, "alpha", 0, 1),
                ObjectAnimator.ofFloat(handImageView, "translationY", ScreenUtils.dp2px(messageActivity, 100), 0));
        handAppearAnimatorSet.setDuration(300);
        handAppearAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        handAppearAnimatorSet.setStartDelay(300);

        AnimatorSet dragEmojiAnimatorSet = new AnimatorSet();
        // Hand and emoji move together from 0 to -150 dp over 800 ms after 500 ms. The emoji is
        // held at 0.5 alpha throughout.
        dragEmojiAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(handImageView, "translationY", 0, ScreenUtils.dp2px(messageActivity, -150)),
                ObjectAnimator.ofFloat(emojiImageView, "alpha", 0.5f, 0.5f),
                ObjectAnimator.ofFloat(emojiImageView, "translationY", 0, ScreenUtils.dp2px(messageActivity, -150)));
        dragEmojiAnimatorSet.setStartDelay(500);
        dragEmojiAnimatorSet.setDuration(800);
        dragEmojiAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimatorSet handDisappearAnimatorSet = new AnimatorSet();
        // The emoji alpha goes from 0 to 0, so it disappears at once. The single-value animators
        // start from the hand's current values, -150 dp and 1, and end at -200 dp and alpha 0.
        handDisappearAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(emojiImageView, "alpha", 0, 0),
                ObjectAnimator.ofFloat(handImageView, "translationY", ScreenUtils.dp2px(messageActivity, -200)),
                ObjectAnimator.ofFloat(handImageView, "alpha", 0));
        handDisappearAnimatorSet.setDuration(300);

        // Play appearance, drag and disappearance animation sequentially.
        AnimatorSet repeatLessonAnimatorSet = new AnimatorSet();
        // One pass of the loop lasts 300+300+500+800+300 = 2200 ms.
        repeatLessonAnimatorSet.playSequentially(handAppearAnimatorSet, dragEmojiAnimatorSet, handDisappearAnimatorSet);
        // When all animation stops, repeat this lesson animation while the lesson runs.
        repeatLessonAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel, so this check is what stops the loop
                // once the lesson is no longer running.
                if (isRunning()) {
                    animation.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        allAnimatorSet = new AnimatorSet();
        // The bubble pop-in plays once; only the second set loops.
        allAnimatorSet.playSequentially(bubbleShowAnimatorSet, repeatLessonAnimatorSet);
        allAnimatorSet.start();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.SoundSticker;
    }

    @Override
    public void stop() {
        super.stop();
        // Cancelling the outer set also ends the looping set, whose end listener restarts it only
        // while isRunning is true.
        allAnimatorSet.cancel();
        mainLayout.removeView(lessonLayout);

        // Restore elevation to toolbar
        ViewUtils.setElevation(messageActivity.getToolbar(), ScreenUtils.dp2px(messageActivity, 4));
    }

    @Override
    public boolean shouldStart() {
        boolean shouldStart = super.shouldStart();
        // The message count is queried only when the base conditions already allow the lesson.
        return shouldStart && getMessageSentCount() > MESSAGE_SENT_THRESHOLD;
    }

    private int getMessageSentCount() {
        // Counts messages sent by the signed-in user, as given by getMe.
        return messageActivity.getMessageManager().getSentMessageCount(messageActivity.getMe().getUserId());
    }
}
