/*
 * Ties one CameraProxy to the life of this view's surface. Each surfaceCreated opens a camera and
 * starts its preview on that holder, and surfaceDestroyed releases it, so a surface made again
 * gets a newly opened camera.
 */
package com.velnerix.demo.surfaceview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velnerix.demo.camera.CameraProxy;

/**
 * Shows the camera preview: the camera opens when the surface is created and is released when
 * it is destroyed.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;

    private final CameraProxy cameraProxy;

    public CameraSurfaceView(Context context) {
        super(context);
        cameraProxy = new CameraProxy(context, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        getHolder().addCallback(this);
    }

    /**
     * Sets the preview size that the camera opens with.
     */
    public void resizeCamera(int width, int height) {
        // Takes effect at the next surfaceCreated; a camera already open keeps its size.
        cameraProxy.setPreviewSize(width, height);
    }

    public CameraProxy getCameraProxy() {
        return cameraProxy;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        cameraProxy.openCamera();
        cameraProxy.startPreview(holder);
    }

    /**
     * Changes to the surface's size leave the camera as it is.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        cameraProxy.releaseCamera();
    }
}
