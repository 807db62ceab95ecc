/*
 * Snaps a horizontally scrolling list of fixed-width messages to page positions derived from the
 * item width and the parent's width. The width comes from the message_width dimension. A snap is
 * posted 100 ms after attach and 300 ms after the finger lifts, and any other touch action or a
 * detach cancels a pending one. The position getters turn the scroll offset into an item index
 * using the same width and offset.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obletec.howler.R;

public class CustomRecyclerView extends RecyclerView {
    Runnable scrollRunnable = () -> scrollToPageCenter();
    private float childWidth;

    public CustomRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        childWidth = context.getResources().getDimension(R.dimen.message_width);
    }

    public int getHorizontalScrollOffset() {
        return computeHorizontalScrollOffset();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(scrollRunnable, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A snap still pending would run without a parent.
        removeCallbacks(scrollRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Snap to the nearest page shortly after the finger is lifted
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                postDelayed(scrollRunnable, 300);
                break;
            default:
                removeCallbacks(scrollRunnable);
        }
        return super.onTouchEvent(motionEvent);
    }

    public void scrollToPageCenter() {
        int dx = fetchCenterX() - getHorizontalScrollOffset();
        smoothScrollBy(dx, 0);
    }

    private int fetchCenterX() {
        // Int divided by float stays a float, so the rounding works. Example with childWidth 200
        // and offset 100: scroll offset 450 rounds to 2 and targets 500, so scrollToPageCenter
        // scrolls 50 more.
        int maxPosition = Math.round(getHorizontalScrollOffset() / childWidth);
        return (int) (maxPosition * childWidth + fetchOffset());
    }

    @Override
    public void scrollToPosition(int position) {
        // The jump is replaced by a smooth scroll to the same kind of target fetchCenterX uses;
        // position 3 with the numbers above gives 700.
        int dx = (int) (position * childWidth + fetchOffset());
        smoothScrollBy(dx - getHorizontalScrollOffset(), 0);
    }

    private int fetchOffset() {
        // Example: childWidth 200 in a 400-wide parent gives 1.5 × 200 − 400 / 2 = 100. The parent
        // must be a View, or the cast throws.
        float width = ((View) getParent()).getWidth();
        return (int) (childWidth * 1.5f - width / 2);
    }

    private int fetchPositionByScrollOffset() {
        int position = Math.round(getHorizontalScrollOffset() / childWidth);
        // Rounding can reach the item count at the end of the list, so the result is pulled back
        // to the last index. An adapter must be set.
        if (position == getAdapter().getItemCount())
            position--;
        return position;
    }

    public int getMessagePosition() {
        int position = fetchPositionByScrollOffset();
        int dx = fetchCenterX() - getHorizontalScrollOffset();
        // If the page target is still ahead of the current offset, the position steps back one,
        // never below 0.
        if (dx > 0)
            position = position - 1 >= 0 ? position - 1 : 0;
        return position;
    }

    public float getChildWidth() {
        return childWidth;
    }

    public int getCenterMessagePosition() {
        // With the example target 500, 500 / 200 truncates to 2, and subtracting one gives 1.
        int position = (int) (fetchCenterX() / childWidth) - 1;
        return Math.max(0, position);
    }
}
