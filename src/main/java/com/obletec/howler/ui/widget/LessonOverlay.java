/*
 * A full-screen tutorial overlay that dims everything outside an optional highlight rectangle. It
 * shows a bubble from lesson_layout with an icon, title, description, and confirm and skip
 * controls. Callers configure it through chained setters that return this, then may call
 * showLessonLayoutWithAnimation to scale the bubble in from its tip. The tip side and offset set
 * the content padding and the bubble's scale pivot, and the pivot is applied on the next layout
 * pass. Touches inside the highlight reach the views beneath only after
 * setHighLightRectClickable(true).
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletec.howler.R;

public class LessonOverlay extends RelativeLayout {

    private static final String TAG = "LessonOverlay";

    private BubbleFrameLayout lessonBubbleLayout;
    private ViewGroup lessonContentLayout;

    private FrameLayout iconImageContainerLayout;
    private ImageView iconImageView;
    private TextView titleTextView;
    private TextView descTextView;
    private View dividerView;
    private Button confirmButton;
    private ImageView skipButton;

    private Paint paint;

    /**
     * In this view's coordinates; null dims the whole area.
     */
    private Rect highlightRect;
    /**
     * Only when true do touches inside highlightRect bypass the overlay.
     */
    private boolean highLightClickable;
    /**
     * Colour of the dim layer; setLayoutBackgroundColor keeps it and paint in step.
     */
    private int backgroundColor = 0xaa000000;

    public LessonOverlay(Context context) {
        super(context);
        init();
    }

    public LessonOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LessonOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default, so this flag must be cleared for the dim layer to be
        // drawn.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(backgroundColor);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.lesson_layout, this);
        lessonBubbleLayout = (BubbleFrameLayout) v.findViewById(R.id.lesson_bubble_layout);
        lessonContentLayout = (ViewGroup) v.findViewById(R.id.lesson_content_layout);

        iconImageContainerLayout = (FrameLayout) lessonBubbleLayout.findViewById(R.id.icon_image_container_layout);
        iconImageView = (ImageView) lessonBubbleLayout.findViewById(R.id.icon_image_view);
        titleTextView = (TextView) lessonBubbleLayout.findViewById(R.id.title_text_view);
        descTextView = (TextView) lessonBubbleLayout.findViewById(R.id.desc_text_view);
        dividerView = lessonBubbleLayout.findViewById(R.id.divider_view);
        confirmButton = (Button) lessonBubbleLayout.findViewById(R.id.confirm_button);
        skipButton = (ImageView) lessonBubbleLayout.findViewById(R.id.skip_tutorial_button);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw a rectangle from the top of the layout to the rect we just cut out,
        // the right side of the layout to the right of the cut out, and continue the pattern.
        if (highlightRect != null) {
            // Example: a 1080x1920 overlay with highlight (100, 200, 500, 400) paints y 0–200 at
            // full width, then x 0–100 and x 500–1080 for y 200–400, then y 400–1920 at full
            // width. The highlight itself is left undimmed.
            canvas.drawRect(0, 0, getWidth(), highlightRect.top, paint);
            canvas.drawRect(0, highlightRect.top, highlightRect.left, highlightRect.bottom, paint);
            canvas.drawRect(highlightRect.right, highlightRect.top, getWidth(), highlightRect.bottom, paint);
            canvas.drawRect(0, highlightRect.bottom, getWidth(), getHeight(), paint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * && binds tighter than ?:, so false is returned only when the rect exists, contains the point
     * and is clickable. Returning false leaves the event unconsumed, so neither the bubble nor the
     * overlay gets it and it can reach views beneath. Event coordinates are relative to this view,
     * as highlightRect is.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // If the highlight rect exists, and contains the current
        // pointer, we pass the event on to the views below.
        return highlightRect != null && highlightRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())
                && highLightClickable
                ? false
                : super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Waits for the next layout because the bubble has no size until it is measured. The pivot
     * sits on the tip's edge, shifted along it by offset; e.g. width 400, offset 30 and a Top tip
     * give pivot (230, 0). The listener removes itself after one run.
     */
    private void setLessonBubbleLayoutPivot(final float offset) {
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                switch (lessonBubbleLayout.getTipPosition()) {
                    case Top:
                        lessonBubbleLayout.setPivotX(lessonBubbleLayout.getWidth() / 2 + offset);
                        lessonBubbleLayout.setPivotY(0);
                        break;

                    case Bottom:
                        lessonBubbleLayout.setPivotX(lessonBubbleLayout.getWidth() / 2 + offset);
                        lessonBubbleLayout.setPivotY(lessonBubbleLayout.getHeight());
                        break;

                    case Right:
                        lessonBubbleLayout.setPivotX(lessonBubbleLayout.getWidth());
                        lessonBubbleLayout.setPivotY(lessonBubbleLayout.getHeight() / 2 + offset);
                        break;

                    case Left:
                        lessonBubbleLayout.setPivotX(0);
                        lessonBubbleLayout.setPivotY(lessonBubbleLayout.getHeight() / 2 + offset);
                        break;
                }

                LessonOverlay.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public LessonOverlay setIcon(int drawableRes) {
        iconImageView.setImageResource(drawableRes);

        return this;
    }

    public LessonOverlay setIconVisibility(int visibility) {
        iconImageContainerLayout.setVisibility(visibility);

        return this;
    }

    public LessonOverlay setTitle(String title) {
        titleTextView.setText(title);

        return this;
    }

    public LessonOverlay setTitleVisibility(int visibility) {
        titleTextView.setVisibility(visibility);

        return this;
    }

    public LessonOverlay setDesc(String desc) {
        descTextView.setText(desc);

        return this;
    }

    public LessonOverlay setDescVisibility(int visibility) {
        descTextView.setVisibility(visibility);

        return this;
    }

    public LessonOverlay setConfirmButtonText(String content) {
        confirmButton.setText(content);

        return this;
    }

    public LessonOverlay setConfirmButtonVisibility(int visibility) {
        confirmButton.setVisibility(visibility);

        return this;
    }

    public LessonOverlay setDividerVisibility(int visibility) {
        dividerView.setVisibility(visibility);

        return this;
    }

    public LessonOverlay setLessonPosition(Point lessonPoint) {
        lessonBubbleLayout.setX(lessonPoint.x);
        lessonBubbleLayout.setY(lessonPoint.y);

        return this;
    }

    public LessonOverlay setLessonWidth(int widthPx) {
        // Only the layout params change, so the new width applies at the next layout pass.
        lessonBubbleLayout.getLayoutParams().width = widthPx;

        return this;
    }

    public LessonOverlay setConfirmButtonOnClick(OnClickListener l) {
        confirmButton.setOnClickListener(l);

        return this;
    }

    public LessonOverlay setBackgroundClickable(boolean isLessonViewClickable) {
        // When clickable, the overlay consumes the touches that no child takes; when not, those
        // touches stay unconsumed.
        setClickable(isLessonViewClickable);

        return this;
    }

    public LessonOverlay setLayoutBackgroundColor(int color) {
        backgroundColor = color;
        paint.setColor(backgroundColor);

        return this;
    }

    public LessonOverlay setHighlightRect(Rect rect) {
        highlightRect = rect;
        // Redraws so the dim layer follows the new rect.
        invalidate();

        return this;
    }

    public LessonOverlay setLessonTipPosition(BubbleFrameLayout.TipPosition tipPosition) {
        lessonBubbleLayout.setTipPosition(tipPosition);
        // The float tip height is truncated to whole pixels.
        int tipHeightPx = (int) lessonBubbleLayout.getTipHeightPx();
        int paddingTop = 0, paddingBottom = 0, paddingRight = 0, paddingLeft = 0;

        switch (tipPosition) {
            case Top:
                paddingTop = tipHeightPx;
                break;
            case Bottom:
                paddingBottom = tipHeightPx;
                break;
            case Left:
                paddingLeft = tipHeightPx;
                break;
            case Right:
                paddingRight = tipHeightPx;
                break;
        }

        // Padding the tip's side by the tip height keeps the content off the tip; the other three
        // sides are reset to 0.
        lessonContentLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Re-pivots with the current offset because the tip side has changed.
        setLessonBubbleLayoutPivot(lessonBubbleLayout.getTipOffset());

        return this;
    }

    public LessonOverlay setLessonTipOffset(float tipOffset) {
        lessonBubbleLayout.setTipOffsetPx(tipOffset);

        setLessonBubbleLayoutPivot(tipOffset);

        return this;
    }

    public LessonOverlay showSkipButton(boolean isShown) {
        skipButton.setVisibility(isShown ? VISIBLE : GONE);

        return this;
    }

    public LessonOverlay addSkipButtonOnClick(OnClickListener onClickListener) {
        skipButton.setOnClickListener(onClickListener);

        return this;
    }

    public BubbleFrameLayout getLessonBubbleLayout() {
        return lessonBubbleLayout;
    }

    public void showLessonLayoutWithAnimation() {
        // The bubble starts collapsed. Both animate() calls set up the same view animator, so X
        // and Y grow to 1 together after 200 ms around the pivot set from the tip.
        lessonBubbleLayout.setScaleX(0);
        lessonBubbleLayout.setScaleY(0);

        lessonBubbleLayout.animate().scaleX(1).setStartDelay(200);
        lessonBubbleLayout.animate().scaleY(1).setStartDelay(200);
    }

    public LessonOverlay setHighLightRectClickable(boolean highLightClickable) {
        this.highLightClickable = highLightClickable;

        return this;
    }

    public FrameLayout getIconImageContainerLayout() {
        return iconImageContainerLayout;
    }

    public LessonOverlay setLessonContentLayoutOnClick(OnClickListener onClickListener) {
        lessonContentLayout.setOnClickListener(onClickListener);

        return this;
    }
}
