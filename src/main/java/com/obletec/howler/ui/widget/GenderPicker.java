/*
 * A two-button male/female selector that starts with Male selected. init inflates the layout and
 * applies optional drawables and a text colour from XML attributes. After the first layout it
 * places animationImageView over the male button, and only then wires both buttons to
 * setSelectedGender. Each switch cross-fades the buttons' TransitionDrawables and alpha while
 * sliding animationImageView from the old button to the new one, using positions that getViewPoint
 * measures relative to this container. selectedGender changes at once, but the buttons' selected
 * flags change only when the animation ends.
 */
package com.obletec.howler.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obletec.howler.R;
import com.obletec.howler.user.Gender;

public class GenderPicker extends LinearLayout {

    ImageButton maleButton;
    ImageButton femaleButton;
    /**
     * Moving marker view whose translation is kept equal to the chosen button's offset inside this
     * container.
     */
    ImageView animationImageView;

    private Gender selectedGender = Gender.Unknown;
    private TextView genderTextView;

    /**
     * Milliseconds for the switch animation; setSelectedGender uses 0 instead when animation is
     * off.
     */
    final public static int SWITCH_ANIMATION_DURATION = 300;

    public GenderPicker(final Context context) {
        super(context);
        init(null);
    }

    public GenderPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public GenderPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gender_picker, this, true);

        maleButton = (ImageButton) findViewById(R.id.btn_male);
        femaleButton = (ImageButton) findViewById(R.id.btn_female);
        genderTextView = (TextView) findViewById(R.id.gender_text_view);

        // The drawables and colour are read by their indexes into R.styleable.GenderPicker.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.GenderPicker, 0 ,0);

        try {
            Drawable maleButtonDrawable = a.getDrawable(R.styleable.GenderPicker_maleButton);
            Drawable femaleButtonDrawable = a.getDrawable(R.styleable.GenderPicker_femaleButton);
            // Without the attribute the text is opaque white.
            int textColor = a.getColor(R.styleable.GenderPicker_genderTextColor, 0xFFFFFFFF);


            // When an attribute is absent, the button keeps the image from the layout.
            if (maleButtonDrawable != null) {
                maleButton.setImageDrawable(maleButtonDrawable);
            }
            if (femaleButtonDrawable != null) {
                femaleButton.setImageDrawable(femaleButtonDrawable);
            }

            genderTextView.setTextColor(textColor);
        } finally {
            a.recycle();
        }

        animationImageView = (ImageView) findViewById(R.id.animation_view);
        selectedGender = Gender.Male;
        maleButton.setSelected(true); //TODO: make drawable selector?

        // Both button images must be TransitionDrawables, or the casts here and in
        // setSelectedGender throw. Starting the male transition with 0 ms shows its second layer
        // at once, so the initial state matches a finished switch to Male.
        TransitionDrawable btnDrawable = (TransitionDrawable) maleButton.getDrawable();
        btnDrawable.startTransition(0);

        // Positions only exist after layout, so the marker is placed and the click listeners
        // attached in the first global-layout callback; taps before then do nothing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Point p = getViewPoint(maleButton);
                animationImageView.setTranslationX(p.x);
                animationImageView.setTranslationY(p.y);

                maleButton.setOnClickListener(v -> setSelectedGender(Gender.Male, true));
                femaleButton.setOnClickListener(v -> setSelectedGender(Gender.Female, true));

                // Removing itself stops later layouts from snapping the marker back over the male
                // button.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setSelectedGender(Gender gender, boolean hasAnimation) {

        // Re-selecting the current gender leaves images, alpha and the marker untouched.
        if (selectedGender == gender) {
            return;
        }

        selectedGender = gender;

        // Any value other than Male, Unknown included, moves the selection to the female button.
        boolean shouldSwitchToMale = selectedGender == Gender.Male;
        final ImageButton sourceButton = shouldSwitchToMale ? femaleButton : maleButton;
        final ImageButton targetButton = shouldSwitchToMale ? maleButton : femaleButton;

        Point sourcePoint = getViewPoint(sourceButton);
        Point targetPoint = getViewPoint(targetButton);

        // Snapping the marker to the source first makes the slide start at the old button wherever
        // the marker was left.
        animationImageView.setTranslationX(sourcePoint.x);
        animationImageView.setTranslationY(sourcePoint.y);

        /*
            Animation
         */
        final int duration = hasAnimation ? SWITCH_ANIMATION_DURATION : 0;
        TransitionDrawable sourceDrawable = (TransitionDrawable) sourceButton.getDrawable();
        TransitionDrawable targetDrawable = (TransitionDrawable) targetButton.getDrawable();
        // The outgoing image turns back to its first layer while the incoming one advances, over
        // the same duration.
        sourceDrawable.reverseTransition(duration);
        targetDrawable.startTransition(duration);

        ObjectAnimator sourceButtonAlphaAnimation = ObjectAnimator.ofFloat(sourceButton, View.ALPHA, 1.0f, 0.3f);
        ObjectAnimator targetButtonAlphaAnimation = ObjectAnimator.ofFloat(targetButton, View.ALPHA, 0.3f, 1.0f);

        // Only X is animated, so the marker keeps the source button's Y.
        ObjectAnimator btnBackgroundXAnimation = ObjectAnimator.ofFloat(animationImageView, View.TRANSLATION_X, sourcePoint.x, targetPoint.x);

        //Set all the animations to run together
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(sourceButtonAlphaAnimation, targetButtonAlphaAnimation, btnBackgroundXAnimation);
        // With hasAnimation false the duration is 0, so the set jumps straight to its end values.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                targetButton.setAlpha(1.0f);
                targetButton.setSelected(true);

                sourceButton.setAlpha(0.3f);
                sourceButton.setSelected(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    public Gender getSelectedGender() {
        return selectedGender;
    }

    /**
     * Subtracts this container's window position from v's, e.g. a button at (120, 300) in a
     * container at (20, 250) gives (100, 50); the result only has meaning once both views are laid
     * out.
     */
    final Point getViewPoint(View v) {

        //get v's location in window
        int[] vLoc = new int[2];
        v.getLocationInWindow(vLoc);

        //get Container's location in window
        int[] cLoc = new int[2];
        getLocationInWindow(cLoc);

        //get location relative to container
        int x = vLoc[0] - cLoc[0];
        int y = vLoc[1] - cLoc[1];

        return new Point(x,y);
    }

    public TextView getGenderTextView() {
        return genderTextView;
    }
}
