/*
 * Wraps an inflated RangeSeekBar set to ages 13 to 60, plus a floating hint TextView showing the
 * value of the thumb being touched. This view registers itself as the bar's listener. On touch
 * start, the hint is placed at the reported touch point, filled with the thumb's value and scaled
 * up from nothing. Each value change, reported during dragging as well, moves the hint and updates
 * its text. On touch leave, the hint shrinks and is set to GONE when the vertical shrink ends.
 */
package com.obletec.howler.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obletec.howler.R;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

public class RangeBarLayout extends FrameLayout implements RangeSeekBar.OnRangeSeekBarChangeListener {
    private static final int MIN_AGE = 13;
    private static final int MAX_AGE = 60;
    /**
     * Hint offset in dp: 8 dp left of the touch x, with no vertical shift. It is converted to
     * pixels with screenScale each time it is used.
     */
    private static final int EVENT_DELTA_X = 8;
    private static final int EVENT_DELTA_Y = 0;
    private RangeSeekBar rangeSeekBar;

    /**
     * Display density, in pixels per dp.
     */
    private float screenScale;
    private TextView hintView;

    public RangeBarLayout(Context context) {
        super(context);
        init();
    }

    public RangeBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RangeBarLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        screenScale = this.getContext().getResources().getDisplayMetrics().density;
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this FrameLayout. That is
        // why findViewById on this view finds them below.
        inflater.inflate(R.layout.range_bar, this, true);
        rangeSeekBar = (RangeSeekBar)findViewById(R.id.age_seek_bar);
        hintView = (TextView)findViewById(R.id.hint_ball_text);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);
        // Makes the bar call onRangeSeekBarValuesChanged while a thumb is dragged, not only when
        // it is released, so the hint follows the finger.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setRangeValues(MIN_AGE, MAX_AGE);
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
                                            Object minValue, Object maxValue, float x, float y, boolean isMin) {
        // For example, density 2 and x 100 give 100 - 16 + 0.5 = 84.5.
        hintView.setX(x - (screenScale * EVENT_DELTA_X) + 0.5f);
        hintView.setY(y - (screenScale * EVENT_DELTA_Y) + 0.5f);
        // isMin chooses which thumb's value is shown.
        hintView.setText(isMin ? minValue.toString(): maxValue.toString());
    }

    @Override
    public void onTouchStart(float x, float y, Object minValue, Object maxValue, boolean isMin) {
        hintView.setVisibility(View.VISIBLE);
        hintView.setX(x - (screenScale * EVENT_DELTA_X) + 0.5f);
        hintView.setY(y - (screenScale * EVENT_DELTA_Y) + 0.5f);
        hintView.setText(isMin ? minValue.toString(): maxValue.toString());
        // The X and Y animators start together with the same 200 ms duration, so the hint grows
        // evenly from zero size about its pivot.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(hintView, "scaleX", 0f, 1f);
        scaleX.setDuration(200);
        scaleX.setInterpolator(new AccelerateInterpolator());
        scaleX.start();
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(hintView, "scaleY", 0f, 1f);
        scaleY.setDuration(200);
        scaleY.setInterpolator(new AccelerateInterpolator());
        scaleY.start();
    }

    @Override
    public void onTouchLeave() {
        // Both shrink animators last 200 ms, but only the Y one carries the listener that hides
        // the hint when it ends.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(hintView, "scaleX", 1f, 0f);
        scaleX.setDuration(200);
        scaleX.setInterpolator(new AccelerateInterpolator());
        scaleX.start();
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(hintView, "scaleY", 1f, 0f);
        scaleY.setDuration(200);
        scaleY.setInterpolator(new AccelerateInterpolator());
        scaleY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once fully shrunk, the hint is removed from layout. Its scale stays at 0 until
                // onTouchStart animates it from 0 to 1 again.
                hintView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        scaleY.start();
    }
}
