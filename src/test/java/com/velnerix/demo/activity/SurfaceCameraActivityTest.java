/*
 * Robolectric tests of SurfaceCameraActivity against two shadow cameras: back id 0 at 90 degrees
 * and front id 1 at 270. createSurface fires the view's surfaceCreated callbacks by hand, and
 * camera state is read through ShadowCamera. Segmentation tests set private activity fields by
 * reflection. They feed NV21 frames through invokePreviewCallback, wait behind the one worker
 * thread, then idle the main looper so posted results reach the views.
 */
package com.velnerix.demo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnerix.demo.R;
import com.velnerix.demo.camera.CameraProxy;
import com.velnerix.demo.surfaceview.CameraSurfaceView;
import com.velnerix.videoseg.VideoSeg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SurfaceCameraActivityTest {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private ActivityController<SurfaceCameraActivity> controller;
    private SurfaceCameraActivity activity;
    private ExecutorService worker;

    @Before
    public void registerCameras() {
        // Front orientation 270 on Robolectric's upright display is why the switch test expects
        // getCameraRotation to give (270 + 0) % 360 = 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private void start(boolean granted) {
        // Granting before setup makes the activity find the permission at start. Without it, the
        // activity asks for it with request code 200.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(SurfaceCameraActivity.class).setup();
        activity = controller.get();
    }

    /** The host's part: creates the surface of the camera view in fl_container. */
    private CameraSurfaceView createSurface() {
        FrameLayout container = activity.findViewById(R.id.fl_container);
        // The activity must have put exactly one CameraSurfaceView in the container; any other
        // count fails here.
        assertEquals(1, container.getChildCount());
        CameraSurfaceView view = (CameraSurfaceView) container.getChildAt(0);
        // Calling every registered callback, the view's own among them, opens the camera and
        // starts its preview.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return view;
    }

    /** Waits for the 2 s task that attaches the preview callback, then runs what it posted. */
    private static void waitForAttach() throws InterruptedException {
        // The wait is in real time, one second past the two-second delay, before idle runs what
        // was posted to the main looper.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Camera camera(CameraSurfaceView view) {
        return view.getCameraProxy().getCamera();
    }

    /**
     * Starts with the activity left as an accepted licence leaves it (the stand-in refuses every
     * licence), and waits until its camera's frames reach the preview callback.
     */
    private Camera startSegmenting() throws Exception {
        start(true);
        // One thread runs submitted tasks in order, so finishSegmenting can wait behind every
        // frame already queued.
        worker = Executors.newFixedThreadPool(1);
        set("isInit", true);
        set("videoSeg", new VideoSeg());
        set("executorService", worker);
        // The returned camera is the one whose frames reach the callback attached during
        // waitForAttach.
        CameraSurfaceView view = createSurface();
        waitForAttach();
        return camera(view);
    }

    private void set(String name, Object value) throws Exception {
        // A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the test.
        Field field = SurfaceCameraActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(activity, value);
    }

    /** A grey NV21 frame, with a lighter block in its middle when block is set. */
    private static byte[] frame(boolean block) {
        // 640 * 480 * 3 / 2 = 460800 bytes: 307200 of Y, then 153600 of interleaved V and U.
        // Filling with 128 makes luma mid-grey and chroma neutral, so every pixel is RGB 128, 128,
        // 128.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = HEIGHT / 4; block && y < HEIGHT * 3 / 4; y++) {
            // Only Y rows 120 to 359, columns 160 to 479 are lightened. With chroma left at 128
            // those pixels stay grey at 200, that is 0xFFC8C8C8.
            Arrays.fill(nv21, y * WIDTH + WIDTH / 4, y * WIDTH + WIDTH * 3 / 4, (byte) 200);
        }
        return nv21;
    }

    /** Waits until the worker has done what it was given, then shows its result. */
    private void finishSegmenting() throws Exception {
        // On a single thread, the empty task finishes only after every earlier one, and get blocks
        // until then.
        worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap preview() {
        ImageView preview = activity.findViewById(R.id.img_preview);
        // Throws ClassCastException if img_preview holds anything but a BitmapDrawable.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap();
    }

    @Test
    public void startShowsCameraPreviewAndRefusesMissingLicence() {
        start(true);
        CameraSurfaceView view = createSurface();

        assertTrue(shadowOf(camera(view)).isPreviewing());
        // The surface view opens at 640 x 480 by default.
        Camera.Size size = camera(view).getParameters().getPreviewSize();
        assertEquals(WIDTH, size.width);
        assertEquals(HEIGHT, size.height);
        assertEquals(activity.getString(R.string.license_null), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.img_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchOpensFrontCameraWithPreview() {
        start(true);
        CameraSurfaceView view = createSurface();
        Camera back = camera(view);

        // Switching must release the back camera, open id 1 and start its preview.
        activity.findViewById(R.id.img_switch).performClick();

        CameraProxy proxy = view.getCameraProxy();
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(proxy.isFrontCamera());
        assertTrue(shadowOf(proxy.getCamera()).isPreviewing());
        assertEquals(270, proxy.getCameraRotation());
    }

    @Test
    public void grantedPermissionReopensCameraWithCallback() {
        start(false);
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        CameraSurfaceView view = createSurface();
        Camera first = camera(view);

        // Reopening goes through CameraProxy.setPreviewCallback, which adds exactly one buffer, so
        // one added buffer shows the callback reached the new camera.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(camera(view)).isPreviewing());
        assertEquals(1, shadowOf(camera(view)).getAddedCallbackBuffers().size());
    }

    @Test
    public void deniedPermissionOpensSettingsAndAsksAgainOnReturn() {
        start(false);
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();

        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast());
        // A refusal sends the user to this app's details page, started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.velnerix.demo", settings.intent.getDataString());

        // The settings page gives no result of its own.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Any result, even a cancel, must make the activity ask again, shown by a new request
        // object.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void destroyReleasesCamera() {
        start(true);
        Camera camera = camera(createSurface());

        // No surfaceDestroyed call is made here, so only the activity's own teardown can release
        // the camera.
        controller.pause().stop().destroy();

        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void segmentationBlendsForegroundOverBackground() throws Exception {
        Camera camera = startSegmenting();
        shadowOf(camera).invokePreviewCallback(frame(true));
        finishSegmenting();

        Bitmap bitmap = preview();
        // The back camera turns frames by 90 degrees, so the 640 x 480 frame shows 480 wide and
        // 640 tall.
        assertEquals(HEIGHT, bitmap.getWidth());
        assertEquals(WIDTH, bitmap.getHeight());
        // The border is grey 128 and the block is 72 higher in each channel, 216 apart in all.
        // That is above the segmenter's 60, so the block is foreground and shows unchanged.
        assertEquals(0xFFC8C8C8, bitmap.getPixel(HEIGHT / 2, WIDTH / 2));
        int background = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.demo_bg).getPixel(0, 0);
        // Grey pixels match the border colour exactly and are taken from the background bitmap.
        assertEquals(background, bitmap.getPixel(0, 0));
        assertEquals(background, bitmap.getPixel(HEIGHT - 1, WIDTH - 1));
    }

    @Test
    public void destroyLetsQueuedFrameFinish() throws Exception {
        Camera camera = startSegmenting();
        // Keeps the single worker busy for 300 ms, so the frame is still queued when the activity
        // is destroyed.
        worker.submit(() -> {
            Thread.sleep(300);
            return null;
        });
        shadowOf(camera).invokePreviewCallback(frame(true));

        controller.pause().stop().destroy();
        // The frame's task and the result it posts must both complete; the centre pixel shows the
        // frame was drawn.
        worker.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFFC8C8C8, preview().getPixel(HEIGHT / 2, WIDTH / 2));
    }

    @Test
    public void segmentationGoesOnWhenSurfaceIsMadeAgain() throws Exception {
        startSegmenting();
        FrameLayout container = activity.findViewById(R.id.fl_container);
        CameraSurfaceView view = (CameraSurfaceView) container.getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying the surface releases the camera. The new one from createSurface receives
            // the saved callback through openCamera, with no second wait.
            callback.surfaceDestroyed(view.getHolder());
        }
        shadowOf(camera(createSurface())).invokePreviewCallback(frame(true));
        finishSegmenting();

        assertEquals(0xFFC8C8C8, preview().getPixel(HEIGHT / 2, WIDTH / 2));
    }

    @Test
    public void fpsShownWhenSegmentingTakesUnderOneMillisecond() throws Exception {
        Camera camera = startSegmenting();
        set("videoSeg", new VideoSeg() {
            @Override
            public int segment(ByteBuffer rgb, int width, int height, int format, FloatBuffer mask) {
                return 0;
            }
        });
        set("intervalNS", 0L);
        // Sixty frames are fed back to back; afterwards the info text must show an FPS reading.
        for (int i = 0; i < 60; i++) {
            shadowOf(camera).invokePreviewCallback(frame(false));
        }
        finishSegmenting();

        String info = ((TextView) activity.findViewById(R.id.txt_info)).getText().toString();
        assertTrue(info, info.startsWith("FPS: "));
    }

    @Test
    public void frameStraightAfterAnotherIsDropped() throws Exception {
        Camera camera = startSegmenting();
        shadowOf(camera).invokePreviewCallback(frame(true));
        // This blockless frame would make the centre grey background if drawn; a block pixel at
        // the centre shows it was dropped.
        shadowOf(camera).invokePreviewCallback(frame(false));
        finishSegmenting();

        assertEquals(0xFFC8C8C8, preview().getPixel(HEIGHT / 2, WIDTH / 2));
    }

    @Test
    public void sizeMenuRebuildsCameraAtPickedSize() throws Exception {
        start(true);
        CameraSurfaceView view = createSurface();
        waitForAttach();

        Spinner menu = activity.findViewById(R.id.sp_size);
        // The menu offers two sizes and starts on 640 x 480, the view's default.
        assertEquals(2, menu.getCount());
        assertEquals("320 x 240", menu.getItemAtPosition(0));
        assertEquals("640 x 480", menu.getItemAtPosition(1));
        assertEquals(1, menu.getSelectedItemPosition());
        // A second of looper time with the first selection must not rebuild the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameLayout container = activity.findViewById(R.id.fl_container);
        assertSame(view, container.getChildAt(0));

        // Picking 320 x 240 replaces the view in the container. Its camera opens at the new size
        // once createSurface fires its callbacks.
        menu.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("resize camera...", ((TextView) activity.findViewById(R.id.txt_info)).getText().toString());
        assertNotSame(view, container.getChildAt(0));
        CameraSurfaceView resized = createSurface();
        Camera.Size size = camera(resized).getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);

        waitForAttach();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the new view's attach, the menu keeps the picked entry and the view is not
        // replaced again.
        assertEquals(0, menu.getSelectedItemPosition());
        assertSame(resized, container.getChildAt(0));
    }
}
