/*
 * Groups lessons into series; each key is the preference name skipSeries stores to mark that whole
 * series skipped.
 */
package com.obletec.howler.ui.lesson;

public enum LessonSeries {
    Welcome("welcome-tutorial"),
    Record("record"),
    Gesture("gesture"),
    SoundSticker("sound-sticker"),
    PhotoMessage("photo-message"),
    PhotoAttachAudio("photo-attach-audio");

    private final String key;

    LessonSeries(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
