/*
 * Holds a lesson's running and finished state. Completion is persisted per lesson class and
 * skipping per series in the app's SharedPreferences service. shouldStart is true only when the
 * lesson is not running, not finished and its series is not skipped.
 */
package com.obletec.howler.ui.lesson;

import com.obletec.howler.service.SharedPreferences;

public abstract class Lesson {
    private final SharedPreferences sharedPreferences;
    private boolean isRunning;
    private boolean isFinished;
    private LessonListener listener;

    public Lesson(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        // getClass() gives the runtime subclass even here in the constructor. The key looks like
        // "class com.obletec...ClickMessageLesson", so renaming or moving a class resets its
        // progress.
        this.isFinished = this.sharedPreferences.getBoolean(getLessonIdentifier());
    }

    public boolean shouldStart() {
        return !isRunning && !isFinished && !isSeriesSkipped();
    }

    public abstract LessonSeries getSeries();

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isSeriesSkipped() {
        return this.sharedPreferences.getBoolean(getSeries().getKey());
    }

    public void setListener(LessonListener listener) {
        this.listener = listener;
    }

    public void start() {
        isRunning = true;
    }

    public void stop() {
        isRunning = false;
    }

    /**
     * finish stops the lesson first if it is running, then marks it finished, stores the flag and
     * notifies the listener. Unlike skipSeries, it does not call sync.
     */
    public void finish() {
        if(isRunning) {
            stop();
        }
        isFinished = true;
        sharedPreferences.put(getLessonIdentifier(), true);
        if(listener != null) {
            listener.onFinished(this);
        }
    }

    /**
     * Stores the series key, so every lesson whose getSeries returns the same value then reports
     * isSeriesSkipped and no longer passes shouldStart.
     */
    public void skipSeries() {
        stop();
        sharedPreferences.put(getSeries().getKey(), true);
        sharedPreferences.sync();
    }

    private String getLessonIdentifier() {
        return getClass().toString();
    }

    public interface LessonListener {
        void onFinished(Lesson lesson);
    }
}
