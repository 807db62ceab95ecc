/*
 * Draws animated sine waves across the full view, tapered to zero at both side edges, with a thick
 * opaque wave in front and thinner, fainter ones behind. Callers feed the latest level through
 * updateWithAmplitude, which also advances the phase. onDraw ends with invalidate, so the view
 * redraws again and again and picks up each new level on the next frame.
 */
package com.obletec.howler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    /**
     * Frequency is cycles across the full width, phase shift is radians added per
     * updateWithAmplitude call, and density is the x step in pixels between sampled points.
     */
    private static final float defaultFrequency = 0.75f;
    private static final float defaultAmplitude = 1.0f;
    private static final float defaultIdleAmplitude = 0.01f;
    private static final float defaultNumberOfWaves = 5;
    private static final float defaultPhaseShift = -0.35f;
    private static final float defaultDensity = 5f;
    private static final float defaultPrimaryLineWidth = 5.f;
    private static final float defaultSecondaryLineWidth = 1.f;

    private float  currentAmplitude;
    private float phase;
    private float frequency;
    private float idleAmplitude;
    private float numberOfWaves;
    private float phaseShift;
    private float density;
    private float primaryWaveLineWidth;
    private  float secondaryWaveLineWidth;
    private Paint paint;

    public WaveView(Context context) {
        super(context);

        init();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        frequency = defaultFrequency;
        currentAmplitude = defaultAmplitude;
        idleAmplitude = defaultIdleAmplitude;
        numberOfWaves = defaultNumberOfWaves;
        phaseShift = defaultPhaseShift;
        density = defaultDensity;
        primaryWaveLineWidth = defaultPrimaryLineWidth;
        secondaryWaveLineWidth = defaultSecondaryLineWidth;

        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getResources().getColor(android.R.color.white));
    }

    public float getCurrentAmplitude() {
        return currentAmplitude;
    }

    public void setCurrentAmplitude(float currentAmplitude) {
        this.currentAmplitude = currentAmplitude;
    }

    public void updateWithAmplitude(float amplitude) {
        phase += phaseShift;
        // The idleAmplitude floor keeps a faint moving wave even when the input is zero or
        // negative.
        currentAmplitude = Math.max(amplitude, idleAmplitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Path path = new Path();
        RectF rect = new RectF();
        for(int i = 0 ; i < numberOfWaves ; i++) {
            int halfHeight = canvas.getHeight() / 2;
            int width = canvas.getWidth();
            int midWidth = width / 2;
            // Leaves 4px at top and bottom as long as the combined factors stay within 1.
            float maxAmplitude = halfHeight - 4;
            // For five waves progress runs 1.0, 0.8, 0.6, 0.4, 0.2. The multiplier turns that into
            // alpha 255 for the front wave, down to about 119 for the last (0.2 * 2/3 + 1/3 ≈
            // 0.467).
            float progress = 1.0f - (float)i / numberOfWaves;
            float multiplier = (float) Math.min(1.0, (progress / 3.0f * 2.0f) + (1.0f / 3.0f));
            float strokeLineWidth = i == 0 ? primaryWaveLineWidth : secondaryWaveLineWidth;

            paint.setAlpha((int) (multiplier * 255.0));
            paint.setStrokeWidth(strokeLineWidth);

            // This gives 1.0, 0.7, 0.4, 0.1 and -0.2 times the current amplitude, so the last wave
            // is drawn inverted.
            float normedAmplitude = (1.5f * progress - 0.5f) * currentAmplitude;
            path.reset();
            path.computeBounds(rect,false);

            // Running to width + density places a sample at or past the right edge, so each line
            // reaches it.
            for(float x = 0 ; x < width + density ; x += density) {
                // parabolic taper towards both edges
                double scaling = -Math.pow(1 / (double)midWidth * (x - midWidth), 2) + 1;
                // Scaling is 1 at midWidth and 0 at x = 0 and x = width. Frequency 0.75 fits three
                // quarters of a cycle across the width.
                float y = (float) (maxAmplitude * scaling * normedAmplitude * (float) Math.sin(2 * Math.PI * (x / width) * frequency + phase) + halfHeight);

                if(x == 0.f)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            canvas.drawPath(path, paint);
        }

        // Requests another draw every time, so the waves keep moving without outside calls.
        invalidate();
    }
}
