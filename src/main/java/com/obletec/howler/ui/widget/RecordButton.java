/*
 * A record button that draws a white pulse circle sized by input volume, then a centred bitmap for
 * its Normal or Recording state, then the elapsed time while Recording. setVolumePercentage turns
 * a level into a radius capped at half the smaller side. animateRadius then plays a 50 ms grow and
 * a 600 ms shrink back to the 56 dp base, through the "CurrentRadius" property. Only levels above
 * the current radius start a new pulse, so falling levels let the current shrink finish.
 */
package com.obletec.howler.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.TimeUtils;

public class RecordButton extends View {
    private static final String TAG = RecordButton.class.getName();
    /**
     * Replaced with a new set for every pulse in animateRadius.
     */
    private AnimatorSet mAnimatorSet = new AnimatorSet();

    private State state = State.Normal;
    private Bitmap normalBitmap;
    private Bitmap recordingBitmap;
    private Paint mPaint;
    private Paint textPaint;
    /**
     * The radius the circle is drawn at, written frame by frame by the pulse animators.
     */
    private float mCurrentRadius;
    private float mMinRadius;
    /**
     * Zero until onSizeChanged first runs. Until then, setVolumePercentage computes radius 0,
     * which never exceeds the current radius, so no pulse starts.
     */
    private float maxRadius;
    private int currentPositionMs;

    public RecordButton(Context context) {
        super(context);
        init();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        normalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_record_btn);
        recordingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_recording_btn);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.argb(255, 255, 255, 255));
        textPaint = new Paint();
        textPaint.setTextSize(ScreenUtils.dp2px(getContext(), 15));
        textPaint.setColor(Color.argb(255, 255, 255, 255));
        // Half of a 56 dp diameter. The circle is hidden at this radius and shrinks back to it
        // after every pulse.
        mMinRadius = ScreenUtils.dp2px(getContext(), 56) / 2;
        mCurrentRadius = mMinRadius;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer division: a 301 x 400 view gives 150.
        maxRadius = Math.min(w, h) / 2;
        Log.d(TAG, "MaxRadius: " + maxRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawVoiceIndicator(canvas);
        // The circle is drawn before the bitmap, so the bitmap covers its middle.
        drawBackground(canvas);
        drawCurrentPosition(canvas);
    }

    private void drawCurrentPosition(Canvas canvas) {
        if(this.state == State.Recording) {
            // Whole seconds only, so 1999 ms shows as 1.
            String text = TimeUtils.secondsToDurationTimeFormat(this.currentPositionMs / 1000);
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            int left = canvas.getWidth() / 2 - rect.width() / 2;
            int baseline = (int)(canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f);
            canvas.drawText(text, left, baseline, textPaint);
        }
    }

    private void drawVoiceIndicator(Canvas canvas) {
        // The circle is drawn only while it is bigger than the base radius, so at rest only the
        // bitmap shows.
        if(mCurrentRadius > mMinRadius)
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, mCurrentRadius, mPaint);
    }

    private void drawBackground(Canvas canvas) {
        switch (this.state)
        {
            case Normal:
                drawBitmap(canvas, this.normalBitmap);
                break;
            case Recording:
                drawBitmap(canvas, this.recordingBitmap);
                break;
        }
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap)
    {
        canvas.drawBitmap(bitmap,
                canvas.getWidth() / 2 - bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - bitmap.getHeight() / 2, mPaint);
    }

    public void animateRadius(float radius) {
        // Any level not above the current radius is ignored, even during a shrink. For example,
        // with maxRadius 150, a level of 0.5 gives 75. If the current radius is 40, the circle
        // grows from 40 to 75, then shrinks to the base radius.
        if(radius <= mCurrentRadius)
        {
            return;
        } else if(radius > maxRadius) {
            radius = maxRadius;
        } else if(radius < mMinRadius) {
            radius = mMinRadius;
        }

        // After clamping to maxRadius, the target can equal the current radius when the circle is
        // already at the maximum, and no pulse is started.
        if(radius != mCurrentRadius) {
            if (mAnimatorSet.isRunning()) {
                mAnimatorSet.cancel();
            }
            // A set keeps every animator it was given, so each pulse gets a new one.
            mAnimatorSet = new AnimatorSet();

            // "CurrentRadius" resolves to getCurrentRadius and setCurrentRadius by reflection. The
            // grow starts from the present radius, so a pulse that interrupts a shrink grows from
            // where the circle is.
            mAnimatorSet.playSequentially(
                    ObjectAnimator.ofFloat(this, "CurrentRadius", getCurrentRadius(), radius).setDuration(50),
                    ObjectAnimator.ofFloat(this, "CurrentRadius", radius, mMinRadius).setDuration(600));
            mAnimatorSet.start();
        }
    }

    public float getCurrentRadius() {
        return mCurrentRadius;
    }

    public void setCurrentRadius(float radius) {
        mCurrentRadius = radius;
        // Each animation frame calls this, and the invalidate here is what redraws the circle.
        invalidate();
    }

    public void setVolumePercentage(double percentage) {
        // The level is expected to be a fraction. For example, 0.5 with maxRadius 150 gives 75,
        // and values above 1 are clamped to maxRadius.
        float radius = (float)(maxRadius * percentage);
        animateRadius(radius);
    }

    public void setCurrentPositionMs(int ms) {
        this.currentPositionMs = ms;
        this.invalidate();
    }

    public void setState(State state) {
        // Skips the redraw when the state is unchanged.
        if(!this.state.equals(state))
        {
            this.state = state;
            this.invalidate();
        }
    }

    public static enum State
    {
        Normal,
        Recording
    }
}
