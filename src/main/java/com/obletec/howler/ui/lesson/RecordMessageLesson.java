/*
 * Guides the user to the record button. start turns off the proximity listener, and stop turns it
 * back on and lowers the button's elevation to 0 dp, but only for a running lesson. After the
 * first layout pass the record button is raised to 12 dp elevation and brought to the front. The
 * bubble shows only a description, with its tip at the bottom.
 */
package com.obletec.howler.ui.lesson;

import android.view.View;
import android.view.ViewTreeObserver;

import com.obletec.howler.R;
import com.obletec.howler.service.EventTracker;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.ui.widget.BubbleFrameLayout;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public class RecordMessageLesson extends MessageLesson {

    public RecordMessageLesson(SharedPreferences sharedPreferences, MessageActivity messageActivity) {
        super(sharedPreferences, messageActivity);
    }

    @Override
    public void start() {
        super.start();
        // Proximity events are ignored while the lesson is shown.
        getMessageActivity().getProximityListener().unregister();
    }

    @Override
    public void stop() {
        // Skipped when the lesson is not running, since start did not unregister the listener
        // then.
        if (isRunning()) {
            getMessageActivity().getProximityListener().register();
            ViewUtils.setElevation(getMessageActivity().getRecordButton(), ScreenUtils.dp2px(getMessageActivity(), 0));
        }
        super.stop();
    }

    @Override
    public LessonSeries getSeries() {
        return LessonSeries.Record;
    }

    @Override
    String getLessonName() {
        return EventTracker.RECORD_ACTION_LESSON;
    }

    @Override
    protected void addLessonToMessageActivity() {
        super.addLessonToMessageActivity();
        // The elevation change waits for a layout pass so the button has been laid out before
        // bringToFront runs.
        getMainLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MessageActivity messageActivity = getMessageActivity();
                // Add elevation to record button, so it will be rendered on top of other views
                ViewUtils.setElevation(messageActivity.getRecordButton(), ScreenUtils.dp2px(messageActivity, 12));
                messageActivity.getRecordButton().bringToFront();

                // Removed after the first call, so the elevation and bringToFront run once per
                // lesson.
                getMainLayout().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    void initLesson() {
        MessageActivity messageActivity = getMessageActivity();
        // Tip offset is -40 dp. Icon, title, divider and confirm button are hidden, so only the
        // description shows, and the background is made clickable.
        getLessonOverlay()
                .setLessonWidth(getLessonWidth())
                .setLessonTipPosition(BubbleFrameLayout.TipPosition.Bottom)
                .setDesc(messageActivity.getString(R.string.tutorial_message_record_desc))
                .setLessonTipOffset(ScreenUtils.dp2px(messageActivity, -40))
                .setBackgroundClickable(true)
                .setIconVisibility(View.GONE)
                .setTitleVisibility(View.GONE)
                .setDividerVisibility(View.GONE)
                .setConfirmButtonVisibility(View.GONE);

        // lessonStart is reported when the overlay is configured.
        EventTracker.getInstance().lessonStart(EventTracker.RECORD_ACTION_LESSON);
    }
}
