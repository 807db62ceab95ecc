/*
 * Wraps a library camera fragment so that it takes still photos, chooses the picture size closest
 * to 1080x1920, center-crops each photo to the aspect ratio of a reference frame and writes it to
 * a set path. The host built in onCreate reads the fragment's fields whenever the library calls
 * it, so photoPath, refPictureFrameSize and listener must be set before a photo is saved.
 * takePictureAfterAutoFocus raises a flag and starts focusing; the next onAutoFocus callback takes
 * the picture and clears the flag. After the file is written, the listener is told on the UI
 * thread.
 */
package com.obletec.howler.ui.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.Log;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;

public class CustomCameraFragment extends CameraFragment {

    private final String TAG = CustomCameraFragment.class.getSimpleName();
    Size refPictureFrameSize;
    String photoPath;
    CustomCameraFragmentListener listener;
    boolean shouldTakePicture = false;
    boolean useFrontCamera = false;

    public void setRefPictureFrameSize(Size refPictureFrameSize) {
        this.refPictureFrameSize = refPictureFrameSize;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setListener(CustomCameraFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHost(new SimpleCameraHost(getActivity()) {
            @Override
            protected File getPhotoPath() {
                return new File(photoPath);
            }

            @Override
            public RecordingHint getRecordingHint() {
                return RecordingHint.STILL_ONLY;
            }

            @Override
            public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
                // Pick the supported size closest to 1080x1920
                Iterator<Camera.Size> iterator = parameters.getSupportedPictureSizes().iterator();
                // The smallest size is only a fallback for an empty list. The first size compared
                // always replaces it, since any distance is below Double.MAX_VALUE.
                Camera.Size bestSize = CameraUtils.getSmallestPictureSize(parameters);
                double delta = Double.MAX_VALUE;
                while (iterator.hasNext()) {
                    Camera.Size size = iterator.next();
                    // The score is the squared distance in width and height, and the strict
                    // comparison lets the earlier of two tied sizes win. Example: 1920x1080 scores
                    // 840² + 840² = 1,411,200 and 1280x720 scores 200² + 1200² = 1,480,000, so
                    // 1920x1080 is chosen.
                    final double diff = Math.pow(1080 - size.width, 2) + Math.pow(1920 - size.height, 2);
                    if (delta > diff) {
                        delta = diff;
                        bestSize = size;
                    }
                }

                Log.i(TAG, "Camera Image best size found: " + bestSize.width + ":" + bestSize.height);
                return bestSize;
            }

            @Override
            public float maxPictureCleanupHeapUsage() {
                return 1.0f;
            }

            @Override
            public void saveImage(PictureTransaction xact, byte[] image) {
                Bitmap bitmap = getCenterCroppedBitmap(image);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Re-encoding at quality 100 passes the cropped image, not the camera's original
                // bytes, to the library for writing to getPhotoPath.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                super.saveImage(xact, stream.toByteArray());
                // The listener must be set, and it runs only after the file is written. Once the
                // fragment has left its activity, no one is told.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> listener.onPhotoSaved(photoPath));
                }
            }

            // Crops the photo to the aspect ratio of the reference frame
            private Bitmap getCenterCroppedBitmap(byte[] image) {
                assert refPictureFrameSize != null;
                int pictureFrameWidth = refPictureFrameSize.getWidth();
                int pictureFrameHeight = refPictureFrameSize.getHeight();

                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                // Example with a 3x4 frame: a 1080x1920 photo keeps width 1080 and gets height 4 ×
                // 1080 / 3 = 1440, while a 1920x1080 photo gets width 3 × 1080 / 4 = 810. The
                // integer division truncates.
                if (width <= height) {
                    height = pictureFrameHeight * width / pictureFrameWidth;
                } else {
                    width = pictureFrameWidth * height / pictureFrameHeight;
                }
                // The centred region of that size is taken, and OPTIONS_RECYCLE_INPUT recycles the
                // decoded bitmap.
                return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }

            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                super.onAutoFocus(success, camera);
                if (shouldTakePicture) {
                    takePicture();
                    // The flag is cleared after takePicture so that later focus callbacks don't
                    // shoot again.
                    shouldTakePicture = false;
                }
            }

            @Override
            protected boolean useFrontFacingCamera() {
                return useFrontCamera;
            }
        });
    }

    /**
     * Only the next autofocus callback takes the picture; if autofocus never reports back, no
     * photo is taken.
     */
    public void takePictureAfterAutoFocus() {
        shouldTakePicture = true;
        autoFocus();
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    /**
     * Only the ratio of width to height is used, in getCenterCroppedBitmap.
     */
    public static final class Size {
        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public interface CustomCameraFragmentListener {
        void onPhotoSaved(String photoPath);
    }
}
