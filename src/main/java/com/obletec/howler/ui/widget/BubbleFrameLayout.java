/*
 * Clips a FrameLayout's white background and its children to a rounded speech-bubble outline, then
 * strokes that outline in dark gray. init reads the tip size, corner radius, tip edge and tip
 * offset from XML attributes. The setters store new values and request a layout. Each onLayout or
 * onSizeChanged then runs refresh, which reserves room for the tip on one edge, rebuilds the
 * outline path and redraws a view-sized mask from that path. onDraw opens a layer and fills it
 * white; after the children draw, dispatchDraw keeps only the pixels under the mask and strokes
 * the path.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obletec.howler.R;

public class BubbleFrameLayout extends FrameLayout {

    /**
     * init always reassigns cornerRadiusPx, tipHeightPx and tipWidthPx, either from attributes or
     * with their 5-pixel defaults, so these initial values never reach a drawing.
     */
    private float cornerRadiusPx = 15f;
    private float tipHeightPx = 10f;
    private final float borderWidthPx = 1f;
    private float tipWidthPx = 20f;

    /**
     * Margins between the view bounds and the bubble body, set by determineOffsets. At most one is
     * nonzero, and it equals tipHeightPx on the tip edge.
     */
    private float leftOffset;
    private float rightOffset;
    private float topOffset;
    private float bottomOffset;

    /**
     * tipOffset keeps the last value given. The four per-edge values shift each tip along its edge
     * from the edge centre; determineTipOffsets sets only the one for the current tipPosition and
     * leaves the rest at zero.
     */
    private float tipOffset;
    private float leftTipOffset;
    private float rightTipOffset;
    private float topTipOffset;
    private float bottomTipOffset;

    private Color borderColor;

    private TipPosition tipPosition;
    private final RectF rectForDrawing = new RectF();
    private final Path pathForDrawing = new Path();

    private Context context;
    private Bitmap maskBitMap;
    /**
     * DST_IN keeps destination pixels only where the drawn bitmap is opaque, so drawing the mask
     * erases everything outside the path.
     */
    private final PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * With no attribute set, init falls back to 5-pixel tip sizes and radius, a zero offset, and
     * tip value 0, which parse maps to Left.
     */
    public BubbleFrameLayout(Context context) {
        super(context);
        this.leftOffset = 0;
        this.rightOffset = 0;
        this.topOffset = 0;
        this.bottomOffset = 0;
        this.tipOffset = 0;
        this.leftTipOffset = 0;
        this.rightTipOffset = 0;
        this.topTipOffset = 0;
        this.bottomTipOffset = 0;
        init(context, null);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.leftOffset = 0;
        this.rightOffset = 0;
        this.topOffset = 0;
        this.bottomOffset = 0;
        this.tipOffset = 0;
        this.leftTipOffset = 0;
        this.rightTipOffset = 0;
        this.topTipOffset = 0;
        this.bottomTipOffset = 0;
        init(context, attrs);
    }

    public BubbleFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.leftOffset = 0;
        this.rightOffset = 0;
        this.topOffset = 0;
        this.bottomOffset = 0;
        this.tipOffset = 0;
        this.leftTipOffset = 0;
        this.rightTipOffset = 0;
        this.topTipOffset = 0;
        this.bottomTipOffset = 0;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the white
        // layer.
        setWillNotDraw(false);
        setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

        // Only the XML set is read, with no default style. The finally block recycles the array
        // even when parse throws on an unknown tip value.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BubbleFrameLayout, 0, 0);
        try {
            // Attribute indices within R.styleable.BubbleFrameLayout
            tipHeightPx = typedArray.getDimension(R.styleable.BubbleFrameLayout_bubbleTipHeight, 5f);
            tipWidthPx = typedArray.getDimension(R.styleable.BubbleFrameLayout_bubbleTipWidth, 5f);
            cornerRadiusPx = typedArray.getDimension(R.styleable.BubbleFrameLayout_bubbleCornerRadius, 5f);
            // tipPosition must be parsed before determineTipOffsets runs, because that method
            // switches on it, and a switch on a null enum throws NullPointerException.
            tipPosition = TipPosition.parse(
                    typedArray.getInt(R.styleable.BubbleFrameLayout_bubbleTipPosition, 0));
            determineTipOffsets(typedArray.getDimension(R.styleable.BubbleFrameLayout_bubbleTipOffset, 0f));
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * These setters request a layout, whose refresh() rebuilds offsets, path and mask.
     */
    public void setCornerRadiusPx(float cornerRadiusPx) {
        this.cornerRadiusPx = cornerRadiusPx;
        requestLayout();
    }

    public void setTipHeightPx(float tipHeightPx) {
        this.tipHeightPx = tipHeightPx;
        requestLayout();
    }

    public void setTipWidthPx(float tipWidthPx) {
        this.tipWidthPx = tipWidthPx;
        requestLayout();
    }

    /**
     * The offset goes onto the edge named by the current tipPosition, so when changing both, call
     * setTipPosition first.
     */
    public void setTipOffsetPx(float tipOffsetPx) {
        determineTipOffsets(tipOffsetPx);
        requestLayout();
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setTipPosition(TipPosition tipPosition) {
        this.tipPosition = tipPosition;
        requestLayout();
    }

    public float getTipHeightPx() {
        return this.tipHeightPx;
    }

    public TipPosition getTipPosition() {
        return tipPosition;
    }

    public float getTipOffset() {
        return tipOffset;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A resize normally reaches both onSizeChanged and onLayout, and each of them rebuilds the
        // path and the mask.
        refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Opens an opaque offscreen layer so the white fill and the children land in one buffer,
        // which the DST_IN mask in dispatchDraw then cuts as a whole.
        canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), 0xFF, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(context.getResources().getColor(android.R.color.white));
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn before the mask so the mask cuts them too.
        super.dispatchDraw(canvas);

        // Clip the drawn children to the bubble shape, then outline it
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The mask is null until the first refresh at a nonzero size, and until then children draw
        // unmasked.
        if (maskBitMap != null) {
            paint.setXfermode(porterDuffXfermode);
            canvas.drawBitmap(maskBitMap, 0, 0, paint);
            paint.setXfermode(null);
        }

        // The stroke comes after the mask, so the outline itself is not cut away.
        paint.setStrokeWidth(borderWidthPx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(context.getResources().getColor(android.R.color.darker_gray));
        canvas.drawPath(pathForDrawing, paint);
    }

    /**
     * The order matters: the path uses the offsets just computed, and the mask is drawn from the
     * new path.
     */
    private void refresh() {
        determineOffsets();
        createPath();
        createMaskBitMap();
        invalidate();
    }

    private void createMaskBitMap() {
        // Reallocated on every layout pass, sized to the view. A zero side makes no bitmap, so the
        // previous mask is kept.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        maskBitMap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        maskBitMap.eraseColor(context.getResources().getColor(android.R.color.transparent));
        Canvas canvas = new Canvas(maskBitMap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Under DST_IN only alpha counts, so the black fill just marks the inside of the path as
        // fully opaque.
        paint.setColor(context.getResources().getColor(android.R.color.black));
        canvas.drawPath(pathForDrawing, paint);
    }

    private void createPath() {
        // The path is rebuilt when either side is positive. When both are zero, the previous path
        // is kept.
        if (getWidth() > 0 || getHeight() > 0) {
            pathForDrawing.reset();

            // Example with width 200, height 100, a Top tip, tipHeightPx 10, tipWidthPx 20 and
            // offset 0: topOffset is 10, the top edge runs at y 10, and the tip rises from x 90
            // and x 110 to its apex at (100, 0).
            float right = getWidth();
            float bottom = getHeight();

            PointF topLeft = new PointF(leftOffset, topOffset);
            PointF topRight = new PointF(right - rightOffset, topOffset);
            PointF bottomLeft = new PointF(leftOffset, bottom - bottomOffset);
            PointF bottomRight = new PointF(right - rightOffset, bottom - bottomOffset);

            // Rounded rectangle traced clockwise, with a tip on every edge centre
            rectForDrawing.set(topLeft.x, topLeft.y, topLeft.x + cornerRadiusPx * 2, topLeft.y + cornerRadiusPx * 2);
            pathForDrawing.arcTo(rectForDrawing, 180, 90, false);
            // On edges with no reserved margin, the tip lies on or beyond the view bounds, so only
            // the tip on the tipPosition edge falls inside the mask.
            pathForDrawing.lineTo((right / 2) - tipWidthPx / 2 + topTipOffset, topLeft.y);
            // The top apex is fixed at y 0, so it meets the top of the view exactly when topOffset
            // equals tipHeightPx.
            pathForDrawing.lineTo((right / 2) + topTipOffset, 0);
            pathForDrawing.lineTo((right / 2) + tipWidthPx / 2 + topTipOffset, topLeft.y);
            pathForDrawing.lineTo(topRight.x - cornerRadiusPx, topRight.y);

            rectForDrawing.set(topRight.x - cornerRadiusPx * 2, topRight.y, topRight.x, topRight.y + cornerRadiusPx * 2);
            pathForDrawing.arcTo(rectForDrawing, 270, 90, false);
            pathForDrawing.lineTo(topRight.x, (bottom / 2) - tipWidthPx / 2 + rightTipOffset);
            pathForDrawing.lineTo(topRight.x + tipHeightPx, (bottom / 2) + rightTipOffset);
            pathForDrawing.lineTo(topRight.x, (bottom / 2) + tipWidthPx / 2 + rightTipOffset);
            pathForDrawing.lineTo(bottomRight.x, bottomRight.y - cornerRadiusPx);

            rectForDrawing.set(bottomRight.x - cornerRadiusPx * 2, bottomRight.y - cornerRadiusPx * 2, bottomRight.x, bottomRight.y);
            pathForDrawing.arcTo(rectForDrawing, 0, 90, false);
            pathForDrawing.lineTo((right / 2) + tipWidthPx / 2 + bottomTipOffset, bottomRight.y);
            pathForDrawing.lineTo((right / 2) + bottomTipOffset, bottomRight.y + tipHeightPx);
            pathForDrawing.lineTo((right / 2) - tipWidthPx / 2 + bottomTipOffset, bottomRight.y);
            pathForDrawing.lineTo(bottomLeft.x + cornerRadiusPx * 2, bottomLeft.y);

            rectForDrawing.set(bottomLeft.x, bottomLeft.y - cornerRadiusPx * 2, bottomLeft.x + cornerRadiusPx * 2, bottomLeft.y);
            pathForDrawing.arcTo(rectForDrawing, 90, 90, false);
            pathForDrawing.lineTo(bottomLeft.x, (bottom / 2) + tipWidthPx / 2 + leftTipOffset);
            pathForDrawing.lineTo(bottomLeft.x - tipHeightPx, (bottom / 2) + leftTipOffset);
            pathForDrawing.lineTo(bottomLeft.x, (bottom / 2) - tipWidthPx / 2 + leftTipOffset);

            pathForDrawing.close();
        }
    }

    private void determineOffsets() {
        // All four margins are cleared first, so a change of tip edge leaves no margin from the
        // old edge.
        leftOffset = rightOffset = bottomOffset = topOffset = 0;
        switch (tipPosition) {
            case Top:
                topOffset = tipHeightPx;
                break;
            case Right:
                rightOffset = tipHeightPx;
                break;
            case Bottom:
                bottomOffset = tipHeightPx;
                break;
            case Left:
                leftOffset = tipHeightPx;
                break;
            default:
                break;
        }
    }

    /**
     * The offset is measured from the centre of the tip edge. A positive value moves the tip right
     * on the top and bottom edges, and down on the left and right edges.
     */
    private void determineTipOffsets(float centerOffset) {
        tipOffset = centerOffset;
        leftTipOffset = 0;
        rightTipOffset = 0;
        bottomTipOffset = 0;
        topTipOffset = 0;
        switch (tipPosition) {
            case Top:
                topTipOffset = centerOffset;
                break;
            case Right:
                rightTipOffset = centerOffset;
                break;
            case Bottom:
                bottomTipOffset = centerOffset;
                break;
            case Left:
                leftTipOffset = centerOffset;
                break;
            default:
                break;
        }
    }

    /**
     * The int values are the ones stored in the bubbleTipPosition attribute; parse maps them back
     * to constants.
     */
    public enum TipPosition {
        Left(0),
        Top(1),
        Right(2),
        Bottom(3);

        private final int value;

        TipPosition(int value) {
            this.value = value;
        }

        /**
         * Any value outside 0 to 3 throws IllegalArgumentException, which escapes from the
         * constructor through init.
         */
        static TipPosition parse(int value) {
            for (TipPosition edge : values()) {
                if (edge.value == value) {
                    return edge;
                }
            }
            throw new IllegalArgumentException();
        }
    }
}
