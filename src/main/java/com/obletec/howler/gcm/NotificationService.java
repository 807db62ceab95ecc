/*
 * Registers the device for remote notifications for the given user when needed.
 */
package com.obletec.howler.gcm;

public interface NotificationService {

    void registerNotificationIfNeeded(String userId);

}
