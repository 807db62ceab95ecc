/*
 * A clickable view that draws one of five bitmaps centred in its bounds, chosen by its current
 * State, and in RECORDING also draws an elapsed-time label on top. Callers drive it through
 * setState and setCurrentPositionMs; each stores the value and invalidates, so the next onDraw
 * paints the bitmap first and then the label. The view never changes its own state. Clicks pass
 * through the view's own click listener to one optional OnPhotoButtonClickedListener, which
 * receives the button and can read its state with getState.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obletec.howler.R;
import com.obletec.howler.util.ScreenUtils;
import com.obletec.howler.util.TimeUtils;

public class PhotoButton extends View implements View.OnClickListener {
    public interface OnPhotoButtonClickedListener {
        void onPhotoButtonClicked(PhotoButton button);
    }

    private static final String TAG = PhotoButton.class.getName();
    private Paint paint;
    private Paint textPaint;
    private State state = State.NORMAL;
    private Bitmap normalBitmap;
    private Bitmap pickerFromBitmap;
    private Bitmap confirmBitmap;
    private Bitmap recordOrSendBitmap;
    private Bitmap recordingBitmap;
    /**
     * Elapsed time in milliseconds. It is only read while the state is RECORDING, and is shown in
     * whole seconds.
     */
    private int currentPositionMs;
    private OnPhotoButtonClickedListener onPhotoButtonClickedListener;

    public PhotoButton(Context context){
        super(context);
        init();
    }

    public PhotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * All five bitmaps are decoded once, here, and kept for the view's lifetime, so drawing never
     * decodes.
     */
    private void init(){
        this.normalBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_camera_btn);
        this.pickerFromBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_big_camera_btn);
        this.confirmBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.shot);
        this.recordOrSendBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_big_record_btn);
        this.recordingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_recording_btn);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.argb(255, 255, 255, 255));
        this.textPaint = new Paint();
        textPaint.setTextSize(ScreenUtils.dp2px(getContext(), 15));
        textPaint.setColor(Color.argb(255, 255, 255, 255));
        // The view listens to its own clicks so that onClick can forward them. A later outside
        // call to setOnClickListener replaces this registration and stops the forwarding.
        this.setOnClickListener(PhotoButton.this);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        drawBackground(canvas);
        drawCurrentPosition(canvas);
    }

    private void drawCurrentPosition(Canvas canvas) {
        if(this.state == State.RECORDING) {
            // Integer division truncates, so 1999 ms shows as 1 second.
            String text = TimeUtils.secondsToDurationTimeFormat(this.currentPositionMs / 1000);
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // Centres the text horizontally by its measured width. For example, a canvas 200 wide
            // and text 60 wide give a left of 70.
            int left = canvas.getWidth() / 2 - rect.width() / 2;
            // Ascent is negative and descent positive, so subtracting their average moves the
            // baseline down until the glyphs' middle sits on the centre line. For example, height
            // 200, ascent -30 and descent 8 give 100 + 11 = 111.
            int baseline = (int)(canvas.getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2.0f);
            canvas.drawText(text, left, baseline, textPaint);
        }
    }

    private void drawBackground(Canvas canvas) {
        // Each of the five State constants has a case, so every state draws a bitmap.
        switch (this.state){
            case NORMAL:
                drawBitmap(canvas, this.normalBitmap);
                break;
            case SELECTING_PHOTO_SOURCE:
                drawBitmap(canvas, this.pickerFromBitmap);
                break;
            case TAKE_PHOTO:
                drawBitmap(canvas, this.confirmBitmap);
                break;
            case RECORD:
                drawBitmap(canvas, this.recordOrSendBitmap);
                break;
            case RECORDING:
                drawBitmap(canvas, this.recordingBitmap);
                break;
        }
    }

    private void drawBitmap(Canvas canvas, Bitmap bitmap)
    {
        // Offsets by half the bitmap's size to centre it. A bitmap larger than the canvas gets
        // negative offsets and is cut off equally on both sides.
        canvas.drawBitmap(bitmap,
                canvas.getWidth() / 2 - bitmap.getWidth() / 2,
                canvas.getHeight() / 2 - bitmap.getHeight() / 2, paint);
    }

    /**
     * Repaints even when the new state equals the current one.
     */
    public void setState(State state){
        this.state = state;
        this.invalidate();
    }

    public State getState(){
        return this.state;
    }

    public void setCurrentPositionMs(int ms) {
        this.currentPositionMs = ms;
        this.invalidate();
    }

    public void setOnPhotoButtonClickedListener(OnPhotoButtonClickedListener listener)
    {
        this.onPhotoButtonClickedListener = listener;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, clicks do nothing.
        if(this.onPhotoButtonClickedListener != null)
        {
            this.onPhotoButtonClickedListener.onPhotoButtonClicked(this);
        }
    }

    public static enum State{
        NORMAL,
        SELECTING_PHOTO_SOURCE,
        TAKE_PHOTO,
        RECORD,
        RECORDING
    }
}
