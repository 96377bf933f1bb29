/*
 * Runs one legacy android.hardware.Camera for a preview. openCamera reads the info of the camera
 * at cameraId, opens it with NV21 frames at the stored size, turns its display to suit the screen
 * and re-attaches any saved callback. Set the size before openCamera, and open the camera before
 * startPreview. cameraInfo is refilled at each open, so isFrontCamera and getCameraRotation
 * describe the camera last tried.
 */
package com.velnerix.demo.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Opens one camera at a time at a set preview size with NV21 frames. When the camera cannot be
 * opened, getCamera() stays null and the other members do nothing.
 */
public class CameraProxy {

    private static final String TAG = "CameraProxy";

    private final Context context;
    /**
     * Filled by openCamera just before the open. Until then facing is 0, which is
     * CAMERA_FACING_BACK, and orientation is 0.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private Camera camera;
    // Camera id 0 is the back camera; switchCamera() moves to the next one.
    private int cameraId = 0;
    private int previewWidth;
    private int previewHeight;
    /**
     * Kept so that every later openCamera hands it to the newly opened camera.
     */
    private Camera.PreviewCallback previewCallback;

    public CameraProxy(Context context, int previewWidth, int previewHeight) {
        this.context = context;
        setPreviewSize(previewWidth, previewHeight);
    }

    /**
     * Read only by openCamera and by setPreviewCallback's buffer size; a camera already open keeps
     * the size it was opened with.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public Camera getCamera() {
        return camera;
    }

    public void openCamera() {
        try {
            Camera.getCameraInfo(cameraId, cameraInfo);
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(previewWidth, previewHeight);
            camera.setParameters(parameters);
            // The display mirrors the front camera, so its turn runs the other way.
            camera.setDisplayOrientation(isFrontCamera() ? (360 - getCameraRotation()) % 360 : getCameraRotation());
            if (previewCallback != null) {
                setPreviewCallback(previewCallback);
            }
        } catch (RuntimeException e) {
            // Camera.open throws when the camera is busy or absent, and setParameters throws on an
            // unsupported size. Releasing here drops a camera that opened but could not be set up.
            Log.e(TAG, "open camera " + cameraId + " failed", e);
            releaseCamera();
        }
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    /**
     * Hands the camera one NV21 frame buffer (12 bits a pixel) and delivers frames into it. A
     * camera opened later, as when the surface is made again, delivers to the same callback.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
        if (camera == null) {
            return;
        }
        // With only one buffer, the camera fills it and then waits until addCallbackBuffer hands
        // one back. At 640 x 480 it is 307200 * 3 / 2 = 460800 bytes.
        camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
        camera.setPreviewCallbackWithBuffer(callback);
    }

    public void addCallbackBuffer(byte[] data) {
        if (camera != null) {
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * The clockwise turn in degrees that makes a frame of the camera in use upright on the
     * display as it is turned now.
     */
    public int getCameraRotation() {
        // getRotation gives 0 to 3, so degrees is a multiple of 90. A back camera at 90 on a
        // display turned 90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 upright gives
        // 270, which openCamera makes (360 - 270) % 360 = 90.
        int degrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (isFrontCamera()) {
            return (cameraInfo.orientation + degrees) % 360;
        }
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    public boolean isFrontCamera() {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public void switchCamera() {
        if (camera == null) {
            return;
        }
        releaseCamera();
        // Wraps round, so with two cameras the id runs 0, 1, 0.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        openCamera();
    }

    public void releaseCamera() {
        if (camera == null) {
            return;
        }
        // Preview stops and the callback is cleared before release. Nulling camera makes later
        // calls, and a second release, return at once.
        camera.stopPreview();
        camera.setPreviewCallback(null);
        camera.release();
        camera = null;
    }
}
