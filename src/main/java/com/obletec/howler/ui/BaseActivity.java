/*
 * Gives every screen built on it a shared base for dialogs, toasts, snackbars and app-wide events.
 * onCreate registers the activity with Me for user updates and with HowlerService for
 * forced-update notices, and onDestroy removes both registrations, so the two must stay paired.
 * Toasts, error dialogs and one reusable waiting dialog from DialogFactory are each skipped while
 * the activity is finishing. When a new user connects, a snackbar offers to open MessageActivity
 * for that user's room. A subclass can turn on press-back-twice-to-leave by overriding
 * shouldShowSnackBarWhenPressBack.
 */
package com.obletec.howler.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obletec.howler.AppError;
import com.obletec.howler.HowlerService;
import com.obletec.howler.R;
import com.obletec.howler.auth.Session;
import com.obletec.howler.room.Room;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.LocalizationService;
import com.obletec.howler.ui.message.MessageActivity;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.User;
import com.obletec.howler.util.ActivityUtils;
import com.obletec.howler.util.AppErrorMessageFactory;

import java.util.List;

import roboguice.activity.RoboActionBarActivity;

public abstract class BaseActivity extends RoboActionBarActivity
        implements HowlerService.ForceUpdateListener,
        Me.UpdateUsersListener {

    /**
     * Window in milliseconds: a second back press less than 1000 ms after the previous one leaves
     * the screen.
     */
    private final static long PRESS_BACK_TO_LEAVE_DURATION = 1000;
    /**
     * Static and bound to the main looper, so all instances share one handler and anything posted
     * to it runs on the UI thread, whatever thread posts it.
     */
    private final static Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    @Inject DialogFactory dialogFactory;
    @Inject HowlerService howlerService;
    @Inject AppErrorMessageFactory appErrorMessageFactory;
    @Inject Session session;
    @Inject LocalizationService localizationService;
    @Inject Me me;
    @Inject RoomManager roomManager;

    /**
     * The waiting dialog is built on the first showProcessing call and then reused, so its message
     * and cancelable flag come from that first call only.
     */
    private Dialog dialog;

    /**
     * Starts at 0, so the first back press always yields a huge gap and only shows the snackbar.
     */
    private long lastBackPressedTime;

    protected HowlerService getHowlerService() {
        return howlerService;
    }

    public DialogFactory getDialogFactory() {
        return dialogFactory;
    }

    protected void showToast(String message) {
        // Skipped once the activity is finishing, so nothing is shown on a window that is being
        // torn down.
        if (!isFinishing()) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showErrorDialog(String errorMessage) {
        if (isFinishing())
            return;

        // This local dialog is built fresh on every call and is separate from the reused waiting
        // dialog field.
        Dialog dialog = getDialogFactory().createErrorDialog(this,
                getString(R.string.error), errorMessage);

        dialog.show();
    }

    public void showErrorToast(AppError appError) {
        if (!isFinishing()) {
            Toast.makeText(this, appErrorMessageFactory.getLocalizedString(appError),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void showProcessing(int resId) {
        showProcessing(resId, false);
    }

    public void showProcessing(int resId, boolean cancelable) {
        if (isFinishing())
            return;

        // Example: showProcessing(A) followed by hideProcessingDialog and then showProcessing(B)
        // shows A's text again, because the dialog already exists.
        if (dialog == null) {
            dialog = getDialogFactory().createWaitingDialog(this, getString(resId), cancelable);
        }
        dialog.show();
    }

    public void showProcessing(boolean cancelable) {
        showProcessing(R.string.processing, cancelable);
    }

    public void hideProcessingDialog() {
        // Only dismissed, not cleared, so the next showProcessing shows the same instance.
        if (dialog != null && !isFinishing()) {
            dialog.dismiss();
        }
    }

    public void handleProcessException(AppError appError) {
        // The waiting dialog is closed first so the error dialog does not open on top of a spinner
        // that is still showing.
        hideProcessingDialog();
        showErrorDialog(appError.getLocalizedUserMessage());
    }

    public Handler getUIThreadHandler() {
        return uiThreadHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both listeners are added here and removed in onDestroy; skipping the removal would leave
        // Me and HowlerService calling back into a destroyed activity.
        me.addUsersUpdateListener(this);
        howlerService.addForceUpdateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted whenever any screen built on this class
        // comes to the foreground.
        notificationManager.cancelAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        me.removeUsersUpdateListener(this);
        howlerService.removeForceUpdateListener(this);
    }

    @Override
    public void onForceUpdate() {
        // Shows the alert from whichever registered activity receives the callback; pressing OK
        // opens the store page for this app's own package.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alert_force_update_title)
                .setMessage(R.string.alert_force_update_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    final String appPackageName = getPackageName();
                    // Tries the market: scheme first; if no installed app can handle it, the catch
                    // falls back to the web page for the same package.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(
                                        "http://play.google.com/store/apps/details?id="
                                                + appPackageName)));
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public Session getSession() {
        return session;
    }

    /**
     * Forces the snackbar text to white by reaching into the snackbar's own text view, so the
     * snackbar_text id must exist in the inflated snackbar layout.
     */
    private Snackbar getSnackBar(View view, String message, int duration) {
        Snackbar snackbar = Snackbar
                .make(view, message, duration);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(
                Color.WHITE);
        return snackbar;
    }

    @Override
    public void onBackPressed() {
        if (shouldShowSnackBarWhenPressBack()) {
            long currentBackPressedTime = System.currentTimeMillis();
            long duration = currentBackPressedTime - lastBackPressedTime;
            // Example: presses at 5000 and 5600 ms give a gap of 600, so the screen leaves;
            // presses at 5000 and 6200 give 1200, so the snackbar shows again and the timestamp
            // moves to 6200.
            if (duration < PRESS_BACK_TO_LEAVE_DURATION) {
                super.onBackPressed();
            } else {
                getSnackBar(findViewById(android.R.id.content),
                        getString(R.string.press_back_twice_to_close), Snackbar.LENGTH_SHORT)
                        .show();
            }
            // Updated on both paths, so each snackbar restarts the one-second window.
            lastBackPressedTime = currentBackPressedTime;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Defaults to plain back behaviour; a subclass returns true to require a double press.
     */
    public boolean shouldShowSnackBarWhenPressBack() {
        return false;
    }

    public LocalizationService getLocalizationService() {
        return localizationService;
    }

    @Override
    public void onUsersUpdated(List<User> newUsers, List<User> updatedUsers) {
        // Only newUsers is read: each new user gets its own snackbar, and updatedUsers produces
        // nothing.
        for (User user : newUsers) {
            // The id is captured rather than the room, so the room is looked up when the action is
            // tapped and a tap does nothing if no room exists for that user then.
            final String userId = user.getId();
            // A localized default name, with "Guest" as the lookup's fallback, is passed for users
            // without a name.
            String message = getString(R.string.connected_snackbar_content, user.getName(
                    localizationService.getString("user_default_name", "Guest")));
            getSnackBar(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.connected_snackbar_action_title,
                            view -> {
                                Room room = roomManager.getRoomByUser(userId);
                                if (room != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(MessageActivity.ROOM_ID, room.getId());
                                    ActivityUtils.startOtherActivity(BaseActivity.this,
                                            MessageActivity.class, bundle, false);
                                }
                            }).show();
        }
    }
}
