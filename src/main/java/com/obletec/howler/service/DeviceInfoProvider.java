/*
 * Exposes the device identifier and whether the device runs iOS or Android.
 */
package com.obletec.howler.service;

public interface DeviceInfoProvider {
    String getDeviceId();
    OS getOS();

    enum OS {
        iOS,
        Android
    }
}
