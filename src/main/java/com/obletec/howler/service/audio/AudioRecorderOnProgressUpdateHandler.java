package com.obletec.howler.service.audio;

/**
 * A distinct method name from the player handler lets one class implement both.
 */
public interface AudioRecorderOnProgressUpdateHandler
{

    /**
     * Record progress.
     * <p>Can be used to update progress bar.</p>
     *
     * @param progress current record progress
     */
    void onRecordProgressUpdate(float progress);

}
