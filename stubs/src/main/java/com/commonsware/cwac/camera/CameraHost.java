// Stand-in for cwac-camera (com.commonsware.cwac.camera), which is not served by any registry.
// The host that configures a CameraFragment and receives its focus results and pictures.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public interface CameraHost {
    /**
     * What the camera will be used for.
     */
    enum RecordingHint {
        STILL_ONLY
    }

    int getCameraId();

    RecordingHint getRecordingHint();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    float maxPictureCleanupHeapUsage();

    /**
     * Receives a taken picture as JPEG bytes; called off the UI thread.
     */
    void saveImage(PictureTransaction xact, byte[] image);

    void onAutoFocus(boolean success, Camera camera);
}
