/*
 * Callback reporting whether a photo should come from the camera or camera roll.
 */
package com.obletec.howler.ui.widget;

public interface OnPhotoSourceSelectedListener {

    void onPhotoSourceSelected(Source source);

    enum Source {
        CAMERA, CAMERA_ROLL;
    }
}
