/*
 * Contract for a local audio playback engine: it plays a file path at a given rate, reports events
 * to registered listeners, and supports pause, resume, stop, seek and output routing.
 */
package com.obletec.howler.service.audio;

public interface AudioPlayer
{

    void addListener(AudioPlayerListener listener);

    void removeListener(AudioPlayerListener listener);

    /**
     * @param path play path.
     * @param rate playback rate.
     */
    void play(String path, float rate);

    void pause();

    void resume();

    void stop();

    boolean isPlaying();

    boolean isPausing();

    void setVolume(float volume);

    long getDuration();

    long getCurrentPosition();

    void seekTo(long millSecond);

    void setStreamType(int streamType);

    void setRoute(Route route);

}
