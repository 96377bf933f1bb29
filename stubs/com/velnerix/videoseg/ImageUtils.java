/*
 * Stand-in for the videoseg SDK's image helpers, which can't be had here.
 */
package com.velnerix.videoseg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageUtils {

    /**
     * NV21 (a Y plane, then V and U interleaved at half size) to RGB24 by BT.601 full range,
     * turned clockwise by rotation (0, 90, 180 or 270; 90 and 270 swap width and height) and
     * mirrored left-right when flip, written into out from its start.
     */
    public static void nv21ToRGB24(byte[] nv21, int width, int height, int rotation, boolean flip, ByteBuffer out) {
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int outHeight = swap ? width : height;
        for (int y = 0; y < height; y++) {
            int uv = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xFF;
                int v = (nv21[uv + (x & ~1)] & 0xFF) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xFF) - 128;
                int dx = x;
                int dy = y;
                if (rotation == 90) {
                    dx = height - 1 - y;
                    dy = x;
                } else if (rotation == 180) {
                    dx = width - 1 - x;
                    dy = height - 1 - y;
                } else if (rotation == 270) {
                    dx = y;
                    dy = width - 1 - x;
                }
                if (flip) {
                    dx = outWidth - 1 - dx;
                }
                int i = (dy * outWidth + dx) * 3;
                out.put(i, clamp(luma + ((359 * v) >> 8)));
                out.put(i + 1, clamp(luma - ((88 * u + 183 * v) >> 8)));
                out.put(i + 2, clamp(luma + ((454 * u) >> 8)));
            }
        }
    }

    private static byte clamp(int value) {
        return (byte) Math.max(0, Math.min(255, value));
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
