/*
 * An animated icon that morphs between two pause bars (percent 0) and a filled triangle (percent
 * 1), drawn as one black path built from two mirrored subpaths. doAnimate runs an ObjectAnimator
 * on the "percent" property, which calls setPercent on each frame. refresh then rebuilds the path
 * from the view's size and percent, sets the view's rotation and invalidates. refresh also runs on
 * layout and size changes, so the shape follows the current size.
 */
package com.obletec.howler.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PlayButtonIcon extends View {
    private Paint paint;
    private Path path;
    /**
     * Only chooses the rotation formula in refresh, and is set by doAnimate before the animation
     * starts.
     */
    private boolean toPlay;
    private ObjectAnimator animator;
    /**
     * Ranges from 0 (pause bars) to 1 (triangle). The animator writes it through setPercent.
     */
    private float percent;

    public PlayButtonIcon(Context context) {
        super(context);
        init();
    }

    public PlayButtonIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayButtonIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PlayButtonIcon(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);

        path = new Path();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b){
        super.onLayout(changed, l, t, r, b);
        refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    private void refresh(){
        float width = getWidth();
        float height = getHeight();
        float ratio = 1.2f;
        float gap = 2.77f;
        // For a width of 120: pauseWidth is 100, pauseLineWidth is about 36.1, rectWidth is 60 and
        // pauseLeft is 10. The bars then span 10 to 46.1 and 73.9 to 110.
        float pauseWidth = width / ratio;
        float pauseLineWidth = pauseWidth / gap;
        float rectWidth = width / 2;
        float triangleWidth = rectWidth;
        float pauseLeft = (width - pauseWidth) / 2;
        path.reset();

        // At percent 1, the left subpath collapses to the triangle (w/2,0), (w/2,h), (0,h), and
        // the right one mirrors it. Together they form one triangle with its apex at the top
        // centre.
        float rectLeft = pauseLeft + (rectWidth - pauseLeft) * percent;
        path.moveTo(rectLeft, 0);
        // The top-right corner moves 1.5 times as fast as percent, so it reaches the centre at
        // percent of about 0.667 and then stays there.
        float rectRight = pauseLeft + pauseLineWidth +
                (triangleWidth - (pauseLeft + pauseLineWidth)) *
                        Math.min(percent * 1.5f, 1.0f);
        path.lineTo(rectRight, 0);
        path.lineTo(rectRight, height);
        float leftPoint = pauseLeft - percent * pauseLeft;
        path.lineTo(leftPoint, height);

        // Mirrors the left subpath about the vertical centre line, using the same 1.5x speed-up
        // for its inner edge.
        float rectRight2 = width - pauseLeft - pauseLineWidth -
                (rectWidth - pauseLineWidth - pauseLeft) *
                        Math.min(percent * 1.5f, 1.0f);
        float leftPoint2 = width - pauseLeft + percent * pauseLeft;
        path.moveTo(rectRight2, 0);
        path.lineTo(width - pauseLeft - (rectWidth - pauseLeft) * percent, 0);
        path.lineTo(leftPoint2, height);
        path.lineTo(rectRight2, height);
        path.close();

        // Playing turns the icon from 0 to 90 degrees, and pausing from 90 to 180. Both turn the
        // same way, and the bars look the same at 180 as at 0.
        if(toPlay){
            setRotation(90 * percent);
        } else {
            setRotation(180 + -90 * percent);
        }

        invalidate();
    }

    /**
     * The animation starts from the current percent, so a reversal midway continues from the
     * present shape. It always lasts 300 ms, however far it has to go.
     */
    public void doAnimate(boolean toPlay){
        if(animator != null){
            // Cancelling stops the old animator from writing percent while the new one runs.
            animator.cancel();
        }
        this.toPlay = toPlay;
        float end = toPlay ? 1.0f : 0.0f;
        // The property name "percent" is resolved to setPercent by reflection, so renaming that
        // method stops the animation from updating the shape.
        animator = ObjectAnimator.ofFloat(this, "percent", percent, end);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public void setPercent(float percent){
        this.percent = percent;
        refresh();
    }
}
