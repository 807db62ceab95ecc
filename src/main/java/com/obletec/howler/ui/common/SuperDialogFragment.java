/*
 * A configurable dialog fragment with an optional title, description, image and up to two buttons,
 * each hidden when its content is empty or null. The setters store values in fields, and
 * applyContent copies them onto whichever views exist. This lets callers configure the dialog
 * before or after inflation; onCreateView and onActivityCreated both reapply the stored content.
 * The window is sized from width and height and centred in onResume.
 */
package com.obletec.howler.ui.common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obletec.howler.R;

import roboguice.fragment.RoboDialogFragment;

public class SuperDialogFragment extends RoboDialogFragment {
    /**
     * Window size in pixels or a LayoutParams constant. It starts as WRAP_CONTENT and reaches the
     * window only in onResume.
     */
    private int width;
    private int height;

    public static SuperDialogFragment newInstance() {
        Bundle args = new Bundle();
        SuperDialogFragment fragment = new SuperDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private String title;
    private String description;
    private Drawable drawable;
    private String positiveButtonTitle;
    private View.OnClickListener onPositiveButtonClickListener;
    private String negativeButtonTitle;
    private View.OnClickListener onNegativeButtonClickListener;

    /**
     * These stay null until onCreateView runs, which is why applyContent checks each one before
     * touching it.
     */
    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView imageView;
    private Button positiveButton;
    private Button negativeButton;

    public SuperDialogFragment() {
        super();
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
        height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the platform dialog title bar while keeping the current theme. The style must be
        // set here because DialogFragment reads it when it builds the dialog later.
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_width and layout_height are not
        // applied, so the window size set in onResume governs instead.
        View view = inflater.inflate(R.layout.super_dialog, null);

        titleTextView = (TextView)view.findViewById(R.id.super_dialog_title_text_view);
        descriptionTextView = (TextView)view.findViewById(R.id.super_dialog_description_text_view);
        imageView = (ImageView)view.findViewById(R.id.super_dialog_image_view);
        positiveButton = (Button)view.findViewById(R.id.super_dialog_positive);
        negativeButton = (Button)view.findViewById(R.id.super_dialog_negative);

        applyContent();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        applyContent();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so setWidth or setHeight called while the dialog is showing
        // only takes effect the next time the fragment resumes.
        Window window = getDialog().getWindow();
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

    public void setTitle(String title) {
        this.title = title;
        applyContent();
    }

    public void setDescription(String description) {
        this.description = description;
        applyContent();
    }

    public void setImageDrawable(Drawable drawable) {
        this.drawable = drawable;
        applyContent();
    }

    /**
     * Unlike the content setters, this does not call applyContent. A change made while the dialog
     * is shown appears only when applyContent next runs, for example after a later setTitle call.
     */
    public void setPositiveButton(String title, View.OnClickListener listener) {
        this.positiveButtonTitle = title;
        this.onPositiveButtonClickListener = listener;
    }

    public void setNegativeButton(String title, View.OnClickListener listener) {
        this.negativeButtonTitle = title;
        this.onNegativeButtonClickListener = listener;
    }

    private void applyContent() {
        if(titleTextView != null) {
            // TextUtils.isEmpty treats null and "" alike, so an unset or empty title collapses the
            // view with GONE and frees its space.
            titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            titleTextView.setText(title);
        }

        if(descriptionTextView != null) {
            descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
            descriptionTextView.setText(description);
        }

        if(imageView != null) {
            imageView.setImageDrawable(drawable);
            imageView.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
        }

        if(positiveButton != null) {
            positiveButton.setText(positiveButtonTitle);
            // The button is hidden when its title is empty even if a listener was given. The
            // listener, possibly null, is attached either way.
            positiveButton.setVisibility(TextUtils.isEmpty(positiveButtonTitle) ? View.GONE : View.VISIBLE);
            positiveButton.setOnClickListener(onPositiveButtonClickListener);
        }

        if(negativeButton != null) {
            negativeButton.setText(negativeButtonTitle);
            negativeButton.setVisibility(TextUtils.isEmpty(negativeButtonTitle) ? View.GONE : View.VISIBLE);
            negativeButton.setOnClickListener(onNegativeButtonClickListener);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
