package com.obletec.howler.service.audio;

/**
 * RemoteAudioPlayer acts only on play end, progress and errors.
 */
public interface AudioPlayerListener
{

    void onReady();

    void onPlay();

    void onPause();

    void onPlayEnd();

    /**
     * Play progress.
     *
     * @param progress current play progress
     */
    void onPlayProgressUpdate(float progress);

    void onPlayerError(AudioPlayerError error);

}
