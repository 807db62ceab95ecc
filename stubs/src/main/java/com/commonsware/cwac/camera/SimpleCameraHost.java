// Stand-in for cwac-camera (com.commonsware.cwac.camera), which is not served by any registry.
// A CameraHost with plain defaults; saveImage writes the picture to getPhotoPath().
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SimpleCameraHost implements CameraHost {
    private static final String TAG = "SimpleCameraHost";

    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context;
    }

    /**
     * The file a picture is written to; by default a time-stamped JPEG in the app's pictures
     * folder.
     */
    protected File getPhotoPath() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
    }

    protected boolean useFrontFacingCamera() {
        return false;
    }

    /**
     * The id of the first camera facing the way useFrontFacingCamera() asks for, or, when the
     * device reports none, 1 for front and 0 for back.
     */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera()
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return useFrontFacingCamera() ? 1 : 0;
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.STILL_ONLY;
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return CameraUtils.getSmallestPictureSize(parameters);
    }

    @Override
    public float maxPictureCleanupHeapUsage() {
        return 0.5f;
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(image);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write " + photo, e);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }
}
