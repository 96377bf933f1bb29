/*
 * Stand-in for the videoseg SDK's image formats, which can't be had here.
 */
package com.velnerix.videoseg;

public class ImageFormat {

    /** Packed 8-bit R, G, B, three bytes a pixel, row after row. */
    public static final int WX_IMG_RGB24 = 1;
}
