/*
 * Base type of every displayed push: subclasses supply the title, the content and optionally the
 * tap target, and this class builds and posts the system notification. The factory sets the slot
 * id and sync flag after construction. The service then calls execute and, if syncing was
 * requested, calls actionAfterSync once the sync finishes.
 */
package com.obletec.howler.gcm.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.obletec.howler.R;
import com.obletec.howler.ui.MainActivity;

public abstract class PushNotification {

    private final Context context;

    private boolean shouldPlaySound;

    public interface ExecuteHandler {
        void onExecuteFinished();
    }

    // default value is 0 which means no group
    private int notificationId = 0;

    private boolean shouldTriggerEventSyncing;

    public PushNotification(Context context, boolean shouldPlaySound) {
        this.shouldPlaySound = shouldPlaySound;
        this.context = context;
    }

    /**
     * Only shows the notification; the caller starts any syncing separately.
     */
    public void execute() {
        showNotification();
    }

    private void showNotification() {
        long when = System.currentTimeMillis();
        PendingIntent contentIntent = getPendingIntent();
        NotificationManager mNotifyMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = getTitle();
        String content = getContent();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getContent()));

        if (shouldPlaySound) {
            builder.setSound(Uri.parse(String.format("android.resource://%s/%d", context.getPackageName(),
                    R.raw.new_message)));
        }

        Notification notification = builder.build();
        notification.priority = Notification.PRIORITY_MAX;
        // Posting with an id that is already shown replaces that notification instead of adding a
        // new one.
        mNotifyMgr.notify(notificationId, notification);
    }

    /**
     * The default tap target opens MainActivity; request code 0 makes all such notifications share
     * one PendingIntent.
     */
    protected PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);
    }

    protected Context getContext() {
        return context;
    }

    abstract public String getTitle();

    abstract public String getContent();

    public final void setShouldTriggerEventSyncing(boolean shouldTriggerEventSyncing) {
        this.shouldTriggerEventSyncing = shouldTriggerEventSyncing;
    }

    public final boolean shouldTriggerEventSyncing() {
        return shouldTriggerEventSyncing;
    }

    /**
     * Hook run after an event sync finishes; empty by default.
     */
    public void actionAfterSync() {
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }
}
