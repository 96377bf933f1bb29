/*
 * Stand-in for the videoseg SDK's person segmentation, which can't be had here, and no served
 * package runs such a model. It takes as foreground each pixel that differs clearly from the
 * frame's border colour.
 */
package com.velnerix.videoseg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class VideoSeg {

    public static final int ERROR_FORMAT = 1;
    public static final int ERROR_SIZE = 2;
    public static final int ERROR_BUFFER = 3;

    /** Summed R, G and B distance from the border colour above which a pixel is foreground. */
    private static final int THRESHOLD = 60;

    private int[] pixels;

    /**
     * Writes one float a pixel into mask from its start: 1 for foreground, 0 for background.
     * Returns 0, or an error code.
     */
    public int segment(ByteBuffer rgb, int width, int height, int format, FloatBuffer mask) {
        if (format != ImageFormat.WX_IMG_RGB24) {
            return ERROR_FORMAT;
        }
        if (width <= 0 || height <= 0) {
            return ERROR_SIZE;
        }
        if (rgb.capacity() < width * height * 3 || mask.capacity() < width * height) {
            return ERROR_BUFFER;
        }
        long[] sum = new long[3];
        int count = 0;
        for (int y = 0; y < height; y++) {
            int step = (y == 0 || y == height - 1) ? 1 : Math.max(1, width - 1);
            for (int x = 0; x < width; x += step) {
                for (int c = 0; c < 3; c++) {
                    sum[c] += rgb.get((y * width + x) * 3 + c) & 0xFF;
                }
                count++;
            }
        }
        int[] border = new int[3];
        for (int c = 0; c < 3; c++) {
            border[c] = (int) (sum[c] / count);
        }
        for (int i = 0; i < width * height; i++) {
            int distance = 0;
            for (int c = 0; c < 3; c++) {
                distance += Math.abs((rgb.get(i * 3 + c) & 0xFF) - border[c]);
            }
            mask.put(i, distance > THRESHOLD ? 1f : 0f);
        }
        return 0;
    }

    /**
     * A new width x height bitmap, each pixel frame * m + background * (1 - m).
     */
    public Bitmap blend(ByteBuffer rgb, int width, int height, Bitmap background, FloatBuffer mask) {
        int[] out = pixels;
        if (out == null || out.length != width * height) {
            pixels = out = new int[width * height];
        }
        background.getPixels(out, 0, width, 0, 0, width, height);
        for (int i = 0; i < out.length; i++) {
            float m = mask.get(i);
            int color = 0xFF000000;
            for (int c = 0; c < 3; c++) {
                int shift = 16 - 8 * c;
                float mixed = (rgb.get(i * 3 + c) & 0xFF) * m + ((out[i] >> shift) & 0xFF) * (1 - m);
                color |= Math.round(mixed) << shift;
            }
            out[i] = color;
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        pixels = null;
    }
}
