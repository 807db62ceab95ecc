package com.obletec.howler.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Gaussian blur of a bitmap's pixels, done in Java in two passes (across, then down).
 */
public class GaussianBlur {
    private int maxImageSize = 256;
    private int radius = 8;

    public GaussianBlur(Context context) {
    }

    /**
     * With scaling, the longer side is first brought down to this many pixels.
     */
    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * Returns a new blurred bitmap; the source is left as it is.
     */
    public Bitmap render(Bitmap source, boolean scaleDown) {
        Bitmap bitmap = source;
        int longerSide = Math.max(source.getWidth(), source.getHeight());
        if (scaleDown && longerSide > maxImageSize) {
            float scale = (float) maxImageSize / longerSide;
            bitmap = Bitmap.createScaledBitmap(source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] kernel = kernel(radius);
        int[] blurred = new int[pixels.length];
        blurPass(pixels, blurred, width, height, kernel, true);
        blurPass(blurred, pixels, width, height, kernel, false);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Weights for offsets -radius..radius, with sigma radius / 2, adding up to 1.
     */
    static float[] kernel(int radius) {
        float[] kernel = new float[2 * radius + 1];
        double sigma = Math.max(radius / 2.0, 0.5);
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    /**
     * One pass along rows or columns; pixels past an edge repeat the edge pixel.
     */
    private static void blurPass(int[] in, int[] out, int width, int height, float[] kernel,
                                 boolean horizontal) {
        int radius = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int sx = horizontal ? Math.min(width - 1, Math.max(0, x + k)) : x;
                    int sy = horizontal ? y : Math.min(height - 1, Math.max(0, y + k));
                    int pixel = in[sy * width + sx];
                    float weight = kernel[k + radius];
                    a += weight * (pixel >>> 24);
                    r += weight * ((pixel >> 16) & 0xff);
                    g += weight * ((pixel >> 8) & 0xff);
                    b += weight * (pixel & 0xff);
                }
                out[y * width + x] = (Math.round(a) << 24) | (Math.round(r) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
