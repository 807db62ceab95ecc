/*
 * Message-push notification that opens the room named in the payload and takes its title from the
 * fixed new-message string.
 */
package com.obletec.howler.gcm.notification;

import android.content.Context;

import com.obletec.howler.R;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.message.MessageManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageNotification extends OpenRoomNotification {

    private static final String TAG = "NewMessageNotification";

    private final EventReceiver eventReceiver;
    private final MessageManager messageManager;

    public NewMessageNotification(Context context, boolean shouldPlaySound, JSONObject jsonObject,
                                  EventReceiver eventReceiver, MessageManager messageManager) throws JSONException {
        super(context, shouldPlaySound, jsonObject);

        this.eventReceiver = eventReceiver;
        this.messageManager = messageManager;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.new_message_notification_title);
    }

    /**
     * Called from the sync callback, so the unread count is read only after syncing. The total
     * then becomes the launcher icon badge through ShortcutBadger, after the inherited after-sync
     * step has run.
     */
    @Override
    public void actionAfterSync() {
        super.actionAfterSync();

        int total = messageManager.getUnreadMessageCount();
        ShortcutBadger.applyCount(getContext(), total);
    }
}
