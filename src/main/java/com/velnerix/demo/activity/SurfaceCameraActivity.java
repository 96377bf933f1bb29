/*
 * Shows a live camera preview and, on a single worker thread, turns accepted NV21 preview frames
 * into RGB24, asks the segmentation library for a per-pixel float mask, blends the frame over a
 * background picture and shows the result in an ImageView. onCreate requests the camera
 * permission, builds the camera view, then loads a license from assets; frames are only processed
 * once the license is accepted. The camera callback reads intervalNS to drop frames, while the
 * worker rewrites it and the FPS text from timings averaged every 60 frames. Picking a preview
 * size calls release() to tear down the camera, worker and buffers, then rebuilds them.
 */
package com.velnerix.demo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnerix.demo.R;
import com.velnerix.demo.camera.CameraProxy;
import com.velnerix.demo.surfaceview.CameraSurfaceView;
import com.velnerix.videoseg.Auth;
import com.velnerix.videoseg.ImageFormat;
import com.velnerix.videoseg.ImageUtils;
import com.velnerix.videoseg.VideoSeg;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SurfaceCameraActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SurfaceCameraActivity";

    /**
     * Nanoseconds in one second, used to turn a frame rate or a millisecond average into the
     * minimum gap between accepted frames.
     */
    private static final long NS_PER_SECOND = 1000000000L;


    private Context appContext;
    private Context activityContext;
    private TextView txtInfo;
    private ImageView imgPreview;
    private ImageView imgClose;
    private ImageView imgSwitch;
    private FrameLayout flContainer;
    private Spinner spSize;

    private int fps = 24;
    /**
     * The starting rate of 24 gives 1000000000 / 24 = 41666666 ns; segment() replaces both values
     * after every COUNT_MAX processed frames.
     */
    private long intervalNS = NS_PER_SECOND / fps;
    /**
     * System.nanoTime() of the last frame that was submitted; the gap to each new frame is
     * measured from it.
     */
    private long lastFrameNs = 0L;

    /**
     * Timings of this many segmented frames are summed, averaged and then reset together with
     * countFrame.
     */
    private final int COUNT_MAX = 60;
    private int countFrame;
    private int countTime_nv21ToRGB;
    private int countTime_seg;
    private int countTime_blend;

    /**
     * Set only after the license is accepted; until then the preview callback drops every frame.
     */
    private boolean isInit;
    private VideoSeg videoSeg;
    private ExecutorService executorService;
    private ByteBuffer backgroundRGB24Buffer;
    /**
     * Sized in initInputData to the rotated frame: three bytes per pixel for the image and one
     * float per pixel for the mask.
     */
    private ByteBuffer frameRGB24Buffer;
    private FloatBuffer maskBuffer;
    private Bitmap backgroundBitmap;

    /**
     * Frame size after rotation; for 90 or 270 degrees the camera's width and height are swapped.
     */
    private int frameRGB24Width;
    private int frameRGB24Height;

    private CameraSurfaceView cameraView;
    private CameraProxy cameraProxy;

    /**
     * Last camera size and rotation seen by initInputData; a change in any of them reallocates the
     * buffers.
     */
    private int cameraRotation;
    private int cameraWidth;
    private int cameraHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        activityContext = this;

        setContentView(R.layout.activity_surface_camera);
        // The permission result arrives later in onRequestPermissionsResult, which reopens the
        // camera through the proxy that bindView creates here.
        checkPermission();
        bindView();
        // If the license step fails, videoSeg and executorService stay null and isInit stays
        // false, so no frame reaches submitSegment.
        initVideoSeg();
    }

    private void checkPermission() {
        // Runtime permissions exist only from API 23; on the first permission not yet granted, the
        // whole array is requested once with code 200, which onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA
            };
            for (String str : permissions) {
                if (!(ContextCompat.checkSelfPermission(this, str) == PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this, permissions, 200);
                    break;
                }
            }
        }
    }


    private void bindView() {
        spSize = findViewById(R.id.sp_size);
        txtInfo = findViewById(R.id.txt_info);

        imgPreview = findViewById(R.id.img_preview);
        imgClose = findViewById(R.id.img_close);
        imgClose.setOnClickListener(this);
        imgSwitch = findViewById(R.id.img_switch);
        imgSwitch.setOnClickListener(this);

        flContainer = findViewById(R.id.fl_container);

        // Zero sizes leave the camera view at its default preview size.
        initCamera(0, 0);
    }

    /**
     * Builds a new camera view, asks it for a width x height preview when both are positive, and
     * adds it to the container; selectSize calls this again after emptying the container.
     */
    private void initCamera(int width, int height) {
        cameraView = new CameraSurfaceView(activityContext);

        if (width > 0 && height > 0) {
            cameraView.resizeCamera(width, height);
        }
        flContainer.addView(cameraView);

        SurfaceHolder holder = cameraView.getHolder();
        holder.setFormat(PixelFormat.RGBA_8888);

        // The proxy is kept for the preview callback, the switch button and release().
        cameraProxy = cameraView.getCameraProxy();
        // Attaches the preview callback and fills the size menu on the UI thread 2000 ms after the
        // view is created. The timer and its thread end after this single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (cameraProxy != null) {
                        cameraProxy.setPreviewCallback(mPreviewCallback);
                        if (cameraProxy.getCamera() != null) {
                            Camera.Size size = cameraProxy.getCamera().getParameters().getPreviewSize();
                            initSizeMenu(size.width, size.height);
                        }
                    }
                });
                timer.cancel();
            }
        }, 2000);
    }

    /**
     * A nonzero result from Auth.setLicense is shown in the license_fail message and stops setup.
     * On success the segmenter and a one-thread pool are created, so frames are processed one at a
     * time in submission order.
     */
    private void initVideoSeg() {
        byte[] licBuffer = readLicViaAssets();
        if (licBuffer == null) {
            toast(getString(R.string.license_null));
            return;
        }
        int ret = Auth.setLicense(appContext, licBuffer);
        if (ret != 0) {
            toast(String.format(getString(R.string.license_fail), ret));
            return;
        }

        Log.d(TAG, "wx sdk version: " + Auth.getVersion());
        Log.d(TAG, "wx sdk device id: " + Auth.getDeviceId());
        Log.d(TAG, "wx sdk license id: " + Auth.getLicenseId());
        Log.d(TAG, "wx sdk valid time: " + Arrays.toString(Auth.getValidTime()));

        isInit = true;
        videoSeg = new VideoSeg();
        executorService = Executors.newFixedThreadPool(1);
        toast(getString(R.string.license_success));
    }

    private byte[] readLicViaAssets() {
        byte[] data = null;
        try {
            // If the asset cannot be opened, data stays null and initVideoSeg reports a missing
            // license.
            InputStream is = getAssets().open("wonx_viseg.lic");
            int length = is.available();
            data = new byte[length];
            is.read(data);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The pool has one thread, so frames never run at the same time and can share the frame, mask
     * and background buffers without locks.
     */
    private void submitSegment(byte[] data, int width, int height, int rotation, boolean flip) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                segment(data, width, height, rotation, flip);
            }
        });
    }

    /**
     * Runs on the worker thread. A nonzero segment result logs and skips the frame before any
     * timing is counted, so failed frames do not enter the averages.
     */
    private void segment(byte[] data, int width, int height, int rotation, boolean flip) {
        initInputData(width, height, rotation);

        // Positions go back to 0 so conversion and segmentation write from the start of buffers
        // reused from the previous frame.
        frameRGB24Buffer.rewind();
        maskBuffer.rewind();

        long t1 = System.currentTimeMillis();
        ImageUtils.nv21ToRGB24(data, width, height, rotation, flip, frameRGB24Buffer);
        long t2 = System.currentTimeMillis();
        int ret = videoSeg.segment(frameRGB24Buffer, frameRGB24Width, frameRGB24Height, ImageFormat.WX_IMG_RGB24, maskBuffer);
        if (ret != 0) {
            Log.e(TAG, "segment ret: " + ret);
            return;
        }
        long t3 = System.currentTimeMillis();
        Bitmap bitmap = videoSeg.blend(frameRGB24Buffer, frameRGB24Width, frameRGB24Height, backgroundBitmap, maskBuffer);
        long t4 = System.currentTimeMillis();

        countTime_nv21ToRGB += (int) (t2 - t1);
        countTime_seg += (int) (t3 - t2);
        countTime_blend += (int) (t4 - t3);

        String s = null;
        countFrame += 1;
        if (countFrame >= COUNT_MAX) {
            // Only segmentation time sets the shown FPS: 1800 ms over 60 frames averages 30 ms,
            // giving 1000 / 30 = 33; Math.max keeps the divisor at 1 when the average rounds down
            // to 0.
            fps = 1000 / Math.max(1, countTime_seg / COUNT_MAX);
            // All three stages set the gap: 2400 ms over 60 frames gives 1000000000 * 2400 / 1000
            // / 60 = 40000000 ns, so at most one frame per 40 ms is accepted. Multiplying before
            // dividing keeps the precision, and the product fits in a long.
            intervalNS = NS_PER_SECOND * (countTime_nv21ToRGB + countTime_seg + countTime_blend) / 1000 / COUNT_MAX;

            s = "FPS: " + fps;
            countTime_nv21ToRGB = 0;
            countTime_seg = 0;
            countTime_blend = 0;
            countFrame = 0;
        }
        // The lambda needs an effectively final copy; null means the FPS text is left unchanged.
        String ss = s;
        runOnUiThread(() -> {
            imgPreview.setImageBitmap(bitmap);

            if (ss != null) {
                txtInfo.setText(ss);
            }
        });
    }

    /**
     * Reallocates only when width, height or rotation change, so frames of the same size reuse the
     * buffers and the scaled background.
     */
    private void initInputData(int width, int height, int rotation) {
        if (this.cameraWidth == width
                && this.cameraHeight == height
                && this.cameraRotation == rotation) {
        } else {
            cameraWidth = width;
            cameraHeight = height;
            cameraRotation = rotation;

            // Example: a 640 x 480 frame at 90 degrees becomes 480 wide and 640 high, giving
            // 921600 RGB bytes and 307200 mask floats.
            if (cameraRotation == 90 || cameraRotation == 270) {
                frameRGB24Width = cameraHeight;
                frameRGB24Height = cameraWidth;
            } else {
                frameRGB24Width = cameraWidth;
                frameRGB24Height = cameraHeight;
            }
            frameRGB24Buffer = ByteBuffer.allocateDirect(frameRGB24Width * frameRGB24Height * 3);
            // The mask is a float view over little-endian direct memory of four bytes per pixel.
            maskBuffer = ByteBuffer.allocateDirect(frameRGB24Width * frameRGB24Height * 4)
                    .order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes at the picture's own pixel size, without density scaling,
            // before it is resized to the frame.
            options.inScaled = false;

            backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.demo_bg, options);
            backgroundBitmap = ImageUtils.resize(backgroundBitmap, frameRGB24Width, frameRGB24Height);
        }
    }


    private void toast(String string) {
        Toast.makeText(appContext, string, Toast.LENGTH_LONG).show();
    }

    /**
     * The camera is released first so no new frames are queued, then the worker finishes the
     * frames it holds before the segmenter and buffers go. Zeroing the sizes makes the next
     * initInputData() mismatch and reallocate.
     */
    private void release() {
        // The order is documented above: camera first, then the worker with a wait of at most 2
        // seconds, then the segmenter and buffers.
        if (cameraProxy != null) {
            cameraProxy.releaseCamera();
            cameraProxy = null;
        }
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                executorService.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (videoSeg != null) {
            videoSeg.release();
            videoSeg = null;
        }
        if (frameRGB24Buffer != null) {
            frameRGB24Buffer.clear();
            frameRGB24Buffer = null;
        }
        if (maskBuffer != null) {
            maskBuffer.clear();
            maskBuffer = null;
        }
        if (backgroundRGB24Buffer != null) {
            backgroundRGB24Buffer.clear();
            backgroundRGB24Buffer = null;
        }

        frameRGB24Width = 0;
        frameRGB24Height = 0;
        cameraWidth = 0;
        cameraHeight = 0;
        cameraRotation = 0;
    }


    /**
     * Lists every supported preview size as "W x H" and preselects the one equal to the current
     * preview; if none matches, index stays 0.
     */
    private void initSizeMenu(int cameraWidth, int cameraHeight) {
        Camera camera = cameraProxy.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();

        int index = 0;
        List<String> sizeStringList = new ArrayList<>();

        for (int i = 0; i < sizeList.size(); i++) {
            Camera.Size size = sizeList.get(i);
            sizeStringList.add(size.width + " x " + size.height);
            if (size.width == cameraWidth
                    && size.height == cameraHeight) {
                index = i;
            }
        }

        // The listener of an earlier fill would take the selection below as a pick.
        spSize.setOnItemSelectedListener(null);
        ArrayAdapter adapter = new ArrayAdapter(appContext, R.layout.spinner_item, sizeStringList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSize.setAdapter(adapter);
        spSize.setSelection(index, true);
        spSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The strings were added in sizeList order, so the spinner position indexes
                // sizeList directly.
                selectSize(sizeList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * isInit keeps its value from the license step, so frames resume as soon as the timer in
     * initCamera attaches the callback to the new camera view. Since release() zeroed the sizes,
     * the first new frame reallocates the buffers.
     */
    private void selectSize(Camera.Size size) {
        release();
        videoSeg = new VideoSeg();
        executorService = Executors.newFixedThreadPool(1);

        txtInfo.setText("resize camera...");
        // The old camera view is removed so only the rebuilt one stays in the container.
        flContainer.removeAllViews();
        initCamera(size.width, size.height);
    }

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The array goes back to the proxy first, on every path, including frames that are
            // then dropped.
            cameraProxy.addCallbackBuffer(data);

            if (!isInit) {
                return;
            }
            // Drop frames arriving faster than the measured processing interval
            long nanoTime = System.nanoTime();
            // Example: with a 40 ms interval, a frame 33 ms after the last gives a loss of -7 ms
            // and is dropped; lastFrameNs is not updated, so a frame at 66 ms passes.
            long loss = nanoTime - lastFrameNs - intervalNS;
            if (loss < 0) {
                Log.d(TAG, "frame loss.");
                return;
            }
            lastFrameNs = nanoTime;

            // The size is read on each frame, so frames after a size change or camera switch are
            // described correctly.
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            int rotation = cameraProxy.getCameraRotation();
            boolean flip = cameraProxy.isFrontCamera();
            // The camera refills data, so the worker converts a copy.
            submitSegment(data.clone(), width, height, rotation, flip);
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.img_close) {
            // finish() leads to onDestroy, which calls release().
            finish();
        } else if (id == R.id.img_switch) {
            // After switching, the preview is restarted on the same holder and the callback is
            // attached again, since frames reach segmentation only through mPreviewCallback.
            cameraProxy.switchCamera();
            cameraProxy.startPreview(cameraView.getHolder());
            cameraProxy.setPreviewCallback(mPreviewCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the camera and waits for the worker before the activity's references go away.
        release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant the camera is reopened and the preview and callback restarted. On the first
        // denial a toast is shown, the app's settings page opens with code 200, and the loop
        // stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 200) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        cameraProxy.releaseCamera();
                        cameraProxy.openCamera();
                        cameraProxy.startPreview(cameraView.getHolder());
                        cameraProxy.setPreviewCallback(mPreviewCallback);
                    } else {
                        toast(getString(R.string.permission_camera));
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivityForResult(intent, 200);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from the settings page, which sets no result, permissions are checked again.
        if (requestCode == 200) {
            checkPermission();
        }
    }

}
