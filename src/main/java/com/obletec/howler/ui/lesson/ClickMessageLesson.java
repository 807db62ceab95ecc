/*
 * A Record-series lesson that highlights a message row and waits for the first touch on the
 * message list. While it runs, the proximity listener is unregistered and an item touch listener
 * ends the lesson on the first touch reaching the RecyclerView. The bubble is centred horizontally
 * at a fixed 310dp from the top. It starts only when the base conditions hold and
 * MessageActivity.skipInvitedUserLessonTweak is true.
 */
package com.obletec.howler.ui.lesson;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;

public class ClickMessageLesson extends MessageLesson {
    /**
     * onInterceptTouchEvent sees every touch reaching the list, starting with the down event, so
     * the first touch finishes the lesson. Lesson.finish calls stop while running, and stop
     * removes this listener. Returning false leaves the touch undisturbed, so the tapped row still
     * receives it.
     */
    private final RecyclerView.OnItemTouchListener messageItemTouchListener =
            new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            finish();
            EventTracker.getInstance().lessonFinished(EventTracker.CLICK_MESSAGE_LESSON);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    private final SharedPreferences sharedPreferences;
    private final MessageActivity messageActivity;

    public ClickMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
        this.sharedPreferences = sharedPreferences;
        this.messageActivity = messageActivity;
    }

    @Override
    public void start() {
        super.start();
        // Paired with register() in stop; the proximity listener stays off for as long as the
        // lesson runs.
        getMessageActivity().getProximityListener().unregister();

        getMessageActivity().getRecyclerView().addOnItemTouchListener(messageItemTouchListener);
    }

    @Override
    public void stop() {
        // The isRunning guard makes re-registering and listener removal happen at most once per
        // start, even if stop is reached twice. super.stop must come last because it runs
        // MessageLesson's own isRunning-guarded cleanup and then clears the flag.
        if(isRunning()) {
            getMessageActivity().getProximityListener().register();

            getMessageActivity().getRecyclerView().removeOnItemTouchListener(messageItemTouchListener);
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Record;
    }

    @Override
    public boolean shouldStart() {
        return super.shouldStart() && MessageActivity.skipInvitedUserLessonTweak.get();
    }

    @Override
    protected void addLessonToMessageActivity() {
        super.addLessonToMessageActivity();
        // A second one-shot layout listener, added after the one registered by super, which also
        // sets the lesson position. This one places the bubble at a fixed 310dp from the top
        // instead of relative to the record button.
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity messageActivity = getMessageActivity();
                Point lessonPoint = new Point();
                // Centres the bubble with integer division. For example, a 1080px screen with
                // 288dp at density 3 (864px) gives 540 − 432 = 108.
                lessonPoint.x = getDeviceWidth() / 2 - getLessonWidth() / 2;
                lessonPoint.y = ScreenUtils.dp2px(messageActivity, 310);
                getLessonOverlay().setLessonPosition(lessonPoint);
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();
        // Centres the highlight over a message row. For example, a 1080px width with a 900px
        // message_width gives x = 90, and the end x is 990. The y value adds the list's offset,
        // 95dp and the status_bar_height dimension.
        int highlightX = (int)((getDeviceWidth() - messageActivity.getResources().getDimension(R.dimen.message_width)) / 2);
        int highlightY = (int) messageActivity.getRecyclerView().getY() + ScreenUtils.dp2px(messageActivity, 95) +
                (int) messageActivity.getResources().getDimension(R.dimen.status_bar_height);
        int highlightEndX = highlightX + (int) messageActivity.getResources().getDimension(R.dimen.message_width);
        int highlightEndY = highlightY + (int) messageActivity.getResources().getDimension(R.dimen.message_height);
        Rect highlightRect = new Rect(highlightX, highlightY, highlightEndX, highlightEndY);
        // The transparent background and the clickable highlight and background let the touch
        // reach the list underneath. The title, divider and confirm button are hidden because the
        // lesson ends on touch rather than on confirmation.
        getLessonOverlay()
                .setLessonWidth(getLessonWidth())
                .setHighlightRect(highlightRect)
                .setIcon(R.drawable.ic_tutorial_bubbles)
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Top)
                .setDesc(messageActivity.getString(R.string.tutorial_message_click_message_desc))
                .setLayoutBackgroundColor(Color.TRANSPARENT)
                .setHighLightRectClickable(true)
                .setBackgroundClickable(true)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);

        EventTracker.getInstance().lessonStart(EventTracker.CLICK_MESSAGE_LESSON);
    }

    @Override
    String getLessonName() {
        return EventTracker.CLICK_MESSAGE_LESSON;
    }
}
