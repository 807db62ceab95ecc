package com.obletec.howler.service.audio;

/**
 * RemoteAudioPlayer posts calls to this through its main handler.
 */
public interface AudioPlayerOnProgressUpdateHandler
{

    /**
     * Play progress.
     *
     * @param progress current play progress
     */
    void onPlayProgressUpdate(float progress);

}
