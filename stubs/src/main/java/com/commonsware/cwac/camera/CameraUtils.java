// Stand-in for cwac-camera (com.commonsware.cwac.camera), which is not served by any registry.
// Helpers for choosing camera settings.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public final class CameraUtils {
    private CameraUtils() {
    }

    /**
     * Returns the supported picture size with the fewest pixels, or null if none is listed.
     */
    public static Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        Camera.Size smallest = null;
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (smallest == null || size.width * size.height < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return smallest;
    }
}
