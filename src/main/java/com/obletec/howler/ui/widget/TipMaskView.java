/*
 * Paints white masks beside the message cells of a CustomRecyclerView whose cells sit side by side
 * horizontally. Each mask has rounded corners and a triangular notch, so the cells read as speech
 * bubbles. Every onDraw rebuilds the groups from the up to five messages around the centre
 * position. It then builds one path per group in pathForDrawing, fills it and resets it. Groups
 * whose first message has layout type MY get a band above baseYForMy, and all others get a band
 * below baseY spanning the whole group. Nothing is drawn until the recycler view, its layout
 * manager and the adapter are all set.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.message.Message;
import com.obletec.howler.message.StickerMessage;
import com.obletec.howler.message.TextMessage;
import com.obletec.howler.ui.adapter.MessageRecyclerAdapter;
import com.obletec.howler.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class TipMaskView extends View {
    /**
     * Corner radius in dp; init converts it once to radiusPx.
     */
    private static final int RADIUS = 15;
    private Paint paint;

    // the index paths of messages that are arranged in groups
    private List<List<Integer>> messageGroups;

    private Context context;
    private CustomRecyclerView recyclerView;
    private MessageRecyclerAdapter recyclerAdapter;
    /**
     * Vertical anchors of the notch points: baseY for grouped masks and baseYForMy for MY masks.
     * Both stay 0 until their setters are called.
     */
    private float baseY, baseYForMy;
    private int radiusPx, tipHeightPx, tipWidthPx;

    /**
     * Reused on every draw, so onDraw allocates no RectF or Path; pathForDrawing is reset after
     * each group is filled so paths never accumulate.
     */
    private final RectF rectForDrawing = new RectF();
    private final Path pathForDrawing = new Path();

    public TipMaskView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TipMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TipMaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        this.context = context;
        radiusPx = ScreenUtils.dp2px(context, RADIUS);
        tipHeightPx = (int)context.getResources().getDimension(R.dimen.mask_tip_height);
        tipWidthPx = (int)context.getResources().getDimension(R.dimen.mask_tip_width);
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setRecyclerView(CustomRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setRecycleAdapter(MessageRecyclerAdapter recyclerAdapter) {
        this.recyclerAdapter = recyclerAdapter;
    }

    public void setBaseY(float y) {
        this.baseY = y;
    }

    public void setBaseYForMy(float y) {
        this.baseYForMy = y;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws after each layout pass, because tip positions depend on the recycler view's
        // width.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            if (recyclerAdapter != null) {
                // Regrouping on each draw keeps the groups in step with the current centre
                // position.
                updateGroupedMessageIndexPaths();
                for (List<Integer> group : messageGroups) {
                    MessageRecyclerAdapter.LayoutType type = recyclerAdapter.fetchLayoutType(group.get(0));
                    if (type == MessageRecyclerAdapter.LayoutType.MY) {
                        // A MY message always closes its group at once, so its first index is the
                        // whole group.
                        addMaskPathForMy(group.get(0), pathForDrawing);
                    }else {
                        addMaskPathForGroup(group.get(0), group.get(group.size() - 1), pathForDrawing);
                    }
                    canvas.drawPath(pathForDrawing, paint);
                    pathForDrawing.reset();
                }
            }
        }
    }

    /**
     * Adds a band under one MY cell that reaches from one pixel below baseYForMy up to tipHeightPx
     * above it, inset 2.5dp on each side. At each end the fill rises radiusPx higher and meets the
     * band top through a quarter arc, rounding the corners of whatever lies above. A V notch at
     * the cell centre cuts down to baseYForMy. The cell's x is one child width right of its
     * adapter index: index 1, child width 300 and scroll offset 0 give minX = 600 + 2.5dp.
     */
    private void addMaskPathForMy(Integer indexPath, Path path) {
        int position = indexPath + 1;
        float childWidth = recyclerView.getChildWidth();
        float minX = position * childWidth - recyclerView.getHorizontalScrollOffset() + ScreenUtils.dp2px(context, 2.5f);
        float maxX = minX + childWidth - ScreenUtils.dp2px(context, 5.0f);
        float tipX = (minX + maxX) / 2;
        path.moveTo(minX, baseYForMy + 1);
        path.lineTo(minX, baseYForMy - tipHeightPx - radiusPx);
        rectForDrawing.set(minX, baseYForMy - radiusPx * 2 - tipHeightPx
                , minX + radiusPx * 2, baseYForMy - tipHeightPx);
        // A negative sweep runs from the rect's left point to its bottom point, so the arc bends
        // in toward the band instead of bulging out.
        path.arcTo(rectForDrawing, 180, -90, false);
        path.lineTo(tipX - tipWidthPx / 2, baseYForMy - tipHeightPx);
        path.lineTo(tipX, baseYForMy);
        path.lineTo(tipX + tipWidthPx / 2, baseYForMy - tipHeightPx);
        path.lineTo(maxX - radiusPx, baseYForMy - tipHeightPx);
        rectForDrawing.set(maxX - radiusPx * 2, baseYForMy - tipHeightPx - radiusPx * 2
                , maxX, baseYForMy - tipHeightPx);
        path.arcTo(rectForDrawing, 90, -90, false);
        path.lineTo(maxX, baseYForMy + 1);
        path.lineTo(minX, baseYForMy + 1);
    }

    /**
     * Adds a band from baseY - 1 down to baseY + tipHeightPx spanning cells startIndex to
     * endIndex. It is shifted one child width right, as in addMaskPathForMy, and trimmed by the
     * adapter margins for the first and last cell types. Example: child width 300, scroll offset
     * 600 and indexes 2 to 4 give minX = 300 and maxX = 1200 before the margins.
     */
    private void addMaskPathForGroup(int startIndex, int endIndex, Path path) {
        int first = startIndex + 1;
        int last = endIndex + 1;
        float childWidth = recyclerView.getChildWidth();
        MessageRecyclerAdapter.LayoutType firstCellType = recyclerAdapter.fetchLayoutType(startIndex);
        MessageRecyclerAdapter.LayoutType lastCellType = recyclerAdapter.fetchLayoutType(endIndex);
        float minX = first * childWidth - recyclerView.getHorizontalScrollOffset();
        float maxX = (last + 1) * childWidth - recyclerView.getHorizontalScrollOffset();
        int centerMessageIndex = recyclerView.getMessagePosition();

        // handle the left inset for speaker
        minX += recyclerAdapter.marginForLayoutType(firstCellType).getLeft();
        // handle the right inset for speaker
        maxX -= recyclerAdapter.marginForLayoutType(lastCellType).getRight();

        float tipX = recyclerView.getWidth() / 2;

        // A one-cell group puts the notch at that cell's centre. Otherwise the notch stays at the
        // view centre, clamped so it never sits left of the first cell's centre when the centre
        // message is at or before the group start. Likewise it never sits right of the last cell's
        // centre when the centre message is at or after the group end.
        if (first == last) {
            tipX = minX + childWidth / 2;
        }else {
            boolean isCenteredPathAtGroupLeft = centerMessageIndex <= startIndex;
            boolean isCenteredPathAtGroupRight = centerMessageIndex >= endIndex;
            if (isCenteredPathAtGroupLeft) {
                tipX = Math.max(tipX, minX + childWidth / 2);
            }else if (isCenteredPathAtGroupRight) {
                tipX = Math.min(tipX, maxX - childWidth / 2);
            }
        }

        path.moveTo(minX ,baseY - 1);
        // The left corner is rounded only for LEFT or SINGLE first cells; otherwise the edge drops
        // straight to the band bottom.
        if (firstCellType == MessageRecyclerAdapter.LayoutType.LEFT
                || firstCellType == MessageRecyclerAdapter.LayoutType.SINGLE) {
            path.lineTo(minX, baseY + tipHeightPx + radiusPx);
            rectForDrawing.set(minX, baseY + tipHeightPx, minX + radiusPx * 2
                    , baseY + radiusPx * 2 + tipHeightPx);
            path.arcTo(rectForDrawing, 180, 90, false);
        }else {
            // going down to mask tip
            path.lineTo(minX, baseY + tipHeightPx);
        }
        /*
         * add the tip shape
         *     _
         *    / \
         * __/   \__
         */
        path.lineTo(tipX - tipWidthPx / 2, baseY + tipHeightPx);
        path.lineTo(tipX, baseY);
        path.lineTo(tipX + tipWidthPx / 2, baseY + tipHeightPx);

        // The right corner is rounded when the last cell is RIGHT or the first cell is SINGLE;
        // otherwise the edge stays square.
        if (lastCellType == MessageRecyclerAdapter.LayoutType.RIGHT
                || firstCellType == MessageRecyclerAdapter.LayoutType.SINGLE) {
            path.lineTo(maxX - radiusPx, baseY + tipHeightPx);
            rectForDrawing.set(maxX - radiusPx * 2, baseY + tipHeightPx
                    , maxX, baseY + tipHeightPx + radiusPx * 2);
            path.arcTo(rectForDrawing, 270, 90, false);
            path.lineTo(maxX, baseY - 1);
        }else {
            path.lineTo(maxX, baseY + tipHeightPx);
            path.lineTo(maxX, baseY - 1);
        }
        path.lineTo(minX, baseY - 1);
    }

    /**
     * Scans the window from the centre minus 2 to the centre plus 2, clamped to valid positions;
     * centre 1 in a list of 10 gives 0..3. A MY, sticker or text message always stands alone. Any
     * other message joins the next one when that one is neither sticker nor text and has the same
     * sender id. The window end always closes the open group, so a run is cut at the window edge.
     * With no messages end is -1, the loop is skipped and no masks are drawn.
     */
    private void updateGroupedMessageIndexPaths() {
        int centerMessageIndex = recyclerView.getCenterMessagePosition();
        int start = Math.max(0, centerMessageIndex - 2);
        int end = Math.min(centerMessageIndex + 2, recyclerAdapter.getMessages().size() - 1);
        List<List<Integer>> messageGroups = new ArrayList<>();
        List<Integer> messageGroup = new ArrayList<>();

        for (int i = start; i <= end; i++) {
            Message message = recyclerAdapter.getMessage(i);
            MessageRecyclerAdapter.LayoutType layoutType = recyclerAdapter.fetchLayoutType(i);
            messageGroup.add(i);

            boolean finish;
            if (layoutType == MessageRecyclerAdapter.LayoutType.MY || message instanceof StickerMessage
                    || message instanceof TextMessage) {
                finish = true;
            }else {
                if (i < end) {
                    Message nextMessage = null;
                    if (i <= recyclerAdapter.getMessages().size() - 2)
                        nextMessage = recyclerAdapter.getMessage(i + 1);

                    finish = nextMessage == null || nextMessage instanceof StickerMessage
                            || nextMessage instanceof TextMessage || !nextMessage.getSenderUserId().equals(message.getSenderUserId());
                }else {
                    finish = true;
                }
            }

            if (finish) {
                // A copy is stored because messageGroup is cleared and reused for the next run.
                messageGroups.add(new ArrayList<>(messageGroup));
                messageGroup.clear();
            }
        }
        this.messageGroups = messageGroups;
    }
}
