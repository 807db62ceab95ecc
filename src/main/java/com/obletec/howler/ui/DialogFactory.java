/*
 * Builds the app's dialogs without showing them, leaving show() to the caller. Waiting dialogs are
 * indeterminate ProgressDialogs and the list dialog is a platform AlertDialog; all the others use
 * MaterialDialog builders. On the editable and confirm dialogs, button presses are forwarded to a
 * DialogListener: positive goes to onClick and negative to dismiss, and neutral goes to neutral
 * only in the three-button variant. Overloads that take resource ids resolve them through the
 * given context and delegate to the String versions, so every variant ends in the same builder
 * code.
 */
package com.obletec.howler.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obletec.howler.R;

public class DialogFactory {

    /**
     * Resolves the message id through the given context, then builds the same dialog as the String
     * overload.
     */
    public ProgressDialog createWaitingDialog(Context context, int messageId, boolean cancelable) {
        return createWaitingDialog(context, context.getString(messageId), cancelable);
    }

    public ProgressDialog createWaitingDialog(Context context, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        // An empty title leaves only the message and spinner.
        dialog.setTitle("");
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        // Indeterminate means a spinner with no progress value, so callers only show or dismiss
        // it.
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * Both ids are resolved through the given context before delegating.
     */
    public MaterialDialog createErrorDialog(Context context, int titleResId, int messageResId) {
        String title = context.getString(titleResId);
        String message = context.getString(messageResId);
        return createErrorDialog(context, title, message);
    }

    /**
     * Has a single OK button set as the negative action and no callback, so pressing it just
     * closes the dialog.
     */
    public MaterialDialog createErrorDialog(Context context, String title, String message) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context);
        alertDialogBuilder
                .title(title)
                .content(message)
                .negativeText(R.string.ok);
        return alertDialogBuilder.build();
    }

    /**
     * No title or icon; only the message and an OK button.
     */
    public MaterialDialog createMessageInfoDialog(Context context, String message) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context);

        alertDialogBuilder
                .negativeText(R.string.ok)
                .content(message);

        return alertDialogBuilder.build();
    }

    /**
     * The true argument asks the library to wrap the custom view in a scroll view, so tall content
     * stays reachable.
     */
    public MaterialDialog createInfoDialog(Context context, String title, View rootView) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context);

        alertDialogBuilder
                .icon(context.getResources().getDrawable(
                        android.R.drawable.ic_dialog_info))
                .title(title)
                .negativeText(context.getString(R.string.ok))
                .customView(rootView, true);

        return alertDialogBuilder.build();

    }

    public MaterialDialog createEditableDialog(Context context, String title, View rootView,
            DialogListener listner) {
        // Defaults the positive button label to Save.
        return createEditableDialog(context, title, rootView, R.string.save, listner);

    }

    public MaterialDialog createEditableDialog(Context context, String title, View rootView,
            int positiveTitleResId, DialogListener listner) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context);
        // Uses the app icon, a custom view, a caller-chosen positive label and a Cancel negative
        // button.
        alertDialogBuilder.icon(context.getResources().getDrawable(R.drawable.app_icon))
                .title(title).customView(rootView, true)
                .positiveText(positiveTitleResId)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The library's default handling runs before the listener is told; the
                        // same order holds in every callback below.
                        super.onPositive(dialog);
                        listner.onClick();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        listner.dismiss();
                    }
                });

        return alertDialogBuilder.build();
    }

    /**
     * Every implementer must supply all three methods, though neutral is only called from
     * createConfirmDialogWithNeutral.
     */
    public interface DialogListener {
        public void onClick();

        public void dismiss();

        public void neutral();
    }

    public MaterialDialog createConfirmDialog(Context context, String title, String message,
            DialogListener listner) {
        // Defaults the labels to Yes and Cancel.
        return createConfirmDialog(context, title, message, R.string.yes, R.string.cancel, listner);
    }

    /**
     * positiveString and negativeString are string resource ids, not text, despite their names.
     */
    public MaterialDialog createConfirmDialog(Context context, String title, String message,
            int positiveString, int negativeString, final DialogListener listener) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context)
                .title(title)
                .content(message)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        listener.onClick();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        listener.dismiss();
                    }
                })
                .positiveText(positiveString)
                .negativeText(negativeString)
                .icon(context.getResources().getDrawable(R.drawable.app_icon));

        return alertDialogBuilder.build();
    }

    /**
     * Unlike the other confirm variant, the three button labels here are plain strings.
     */
    public MaterialDialog createConfirmDialogWithNeutral(Context context, String title,
            String message, String positiveString, String neutralString, String negativeString,
            DialogListener listner) {
        MaterialDialog.Builder alertDialogBuilder = new MaterialDialog.Builder(
                context);
        alertDialogBuilder
                .icon(context.getResources().getDrawable(R.drawable.app_icon))
                .title(title)
                .content(message)
                .positiveText(positiveString)
                .neutralText(neutralString)
                .negativeText(negativeString)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        listner.onClick();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        listner.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        listner.neutral();
                    }
                });

        return alertDialogBuilder.build();
    }

    /**
     * Uses the platform AlertDialog; clickListener receives the tapped item's position, and
     * tapping an item also closes the dialog.
     */
    public AlertDialog createListDialog(Context context, String title, ListAdapter adapter,
            DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title)
                .setAdapter(adapter, clickListener);

        return alertDialogBuilder.create();
    }
}
