/*
 * Shared base for lessons drawn as a LessonOverlay. The constructor builds the overlay and lifts
 * it with 10dp elevation. It also caches the device width and a default lesson width of 288dp,
 * which subclasses use to centre and size the lesson bubble.
 */
package com.obletec.howler.ui.lesson;

import android.app.Activity;
import android.content.Context;

import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.ui.widget.LessonOverlay;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.ViewUtils;

public abstract class BaseLesson extends Lesson {
    private Context context;
    private final LessonOverlay lessonOverlay;
    private final int deviceWidth;
    private int lessonWidth;

    public BaseLesson(SharedPreferences sharedPreferences, Context context) {
        super(sharedPreferences);
        this.context = context;
        this.lessonOverlay = new LessonOverlay(context);
        ViewUtils.setElevation(this.lessonOverlay, ScreenUtils.dp2px(context, 10));
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        this.deviceWidth = ScreenUtils.getDeviceWidth((Activity)context);
        this.lessonWidth = ScreenUtils.dp2px(context, 288);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public abstract LessonSeries getSeries();

    public LessonOverlay getLessonOverlay() {
        return lessonOverlay;
    }

    public int getDeviceWidth() {
        return deviceWidth;
    }

    public int getLessonWidth() {
        return lessonWidth;
    }

    public void setLessonWidth(int lessonWidth) {
        this.lessonWidth = lessonWidth;
    }
}
