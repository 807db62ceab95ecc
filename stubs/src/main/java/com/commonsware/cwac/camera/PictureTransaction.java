// Stand-in for cwac-camera (com.commonsware.cwac.camera), which is not served by any registry.
// One picture being taken, tied to the host that will receive it.
package com.commonsware.cwac.camera;

public class PictureTransaction {
    private final CameraHost host;

    public PictureTransaction(CameraHost host) {
        this.host = host;
    }
}
