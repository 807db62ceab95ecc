// Stand-in for cwac-camera (com.commonsware.cwac.camera), which is not served by any registry.
// A fragment showing the camera preview. No device camera is used: the view is a plain dark
// View, focusing always succeeds, and a picture is a solid-colour JPEG handed to the host.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

public class CameraFragment extends Fragment {
    private static final int PICTURE_WIDTH = 1080;
    private static final int PICTURE_HEIGHT = 1920;

    private CameraHost host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(inflater.getContext());
        preview.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
        preview.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return preview;
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    /**
     * The host given to setHost. (Fragment's own getHost() is final on current Android.)
     */
    public CameraHost getCameraHost() {
        return host;
    }

    /**
     * Reports a successful focus to the host at once.
     */
    public void autoFocus() {
        if (host != null) {
            host.onAutoFocus(true, null);
        }
    }

    /**
     * Makes a solid grey JPEG and passes it to the host's saveImage on a background thread.
     */
    public void takePicture() {
        final CameraHost target = host;
        if (target == null) {
            throw new IllegalStateException("No CameraHost set");
        }
        new Thread(() -> {
            Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bitmap.recycle();
            target.saveImage(new PictureTransaction(target), jpeg.toByteArray());
        }, "CameraFragment-picture").start();
    }
}
