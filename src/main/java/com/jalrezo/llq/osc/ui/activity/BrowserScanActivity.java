/*
 * Runs a rear-camera QR scanner that hands the first scanned http or https link back to the caller
 * as the "scanned_url" extra with RESULT_OK. The camera opens only when permission is granted and
 * the preview surface is valid. That can happen in init, in the permission result, in
 * surfaceCreated or in onResume, and openCamera ignores repeat calls while a camera is held. Each
 * preview frame goes to ZXing until one decodes; the decoding flag then holds further frames while
 * the main thread checks the text. Pausing or losing the surface releases the camera and stops the
 * scan-line animation.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;

@SuppressWarnings("deprecation")
public class BrowserScanActivity extends BaseActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public SurfaceView surfaceView;
    /**
     * Non-null only between a successful openCamera and releaseCamera; releaseCamera nulls it so
     * the guard in openCamera lets the camera be reopened after a pause.
     */
    public Camera camera;
    public boolean paused = false;

    public MultiFormatReader reader;
    /**
     * Cleared once a frame decodes so later frames are skipped; set again 1.5 s after a result
     * that is not a link.
     */
    public boolean decoding = true;

    public View scanLine;
    public View scanOverlay;
    public ImageView flashButton;
    public ObjectAnimator scanAnimator;
    /**
     * surfaceCreated and onResume open the camera only once this is true.
     */
    public boolean hasCameraPermission = false;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public int getLayoutId() {
        return R.layout.activity_browser_scan;
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void init() {
        // 初始化 reader
        reader = new MultiFormatReader();

        surfaceView = findViewById(R.id.surfaceView);
        scanLine = findViewById(R.id.scanLine);
        scanOverlay = findViewById(R.id.scanOverlay);
        flashButton = findViewById(R.id.btnFlash);
        TextView tvHint = findViewById(R.id.tvHint);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // The flash button only shows a hint toast; it never touches the camera.
        flashButton.setOnClickListener(v -> Toast.makeText(this, "请点击屏幕任意位置开启闪光灯", Toast.LENGTH_SHORT).show());

        surfaceView.getHolder().addCallback(this);

        scanOverlay.post(this::startScanAnimation);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, which opens the camera if
            // the surface is ready by then.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        } else {
            hasCameraPermission = true;
            // 确保 Surface 就绪后再打开相机
            SurfaceHolder holder = surfaceView.getHolder();
            // If the surface is not valid yet, surfaceCreated opens the camera once it is.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                openCamera(holder);
            }
        }
    }

    public final void openCamera(@NonNull SurfaceHolder holder) {
        if (camera != null) return;
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            // Rotates only the on-screen preview; frames passed to onPreviewFrame stay in the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            Camera.Parameters params = camera.getParameters();
            // Prefers continuous focus, falls back to auto focus, and keeps the default mode if
            // neither is supported.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
            // Restarts the line animation that releaseCamera cancelled on pause.
            startScanAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // An empty result array counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasCameraPermission = true;
                SurfaceHolder holder = surfaceView.getHolder();
                if (holder.getSurface() != null && holder.getSurface().isValid()) {
                    openCamera(holder);
                }
            } else {
                Toast.makeText(this, "需要相机权限才能扫描二维码", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (hasCameraPermission) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        releaseCamera();
    }

    public final void releaseCamera() {
        if (camera != null) {
            // The frame callback is cleared before stopping so no frame is delivered during
            // teardown.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
    }

    public final void startScanAnimation() {
        // For example, at density 3.0 this is 360 px, so the line moves from 360 px above to 360
        // px below its laid-out position.
        int scanBoxHeight = (int) (120 * getResources().getDisplayMetrics().density); // 约120dp
        // init and openCamera both start the line; the earlier animator is cancelled so only one
        // runs.
        if (scanAnimator != null) scanAnimator.cancel();
        scanAnimator = ObjectAnimator.ofFloat(scanLine, "translationY", -scanBoxHeight, scanBoxHeight);
        // One pass takes 2 s and REVERSE runs it back, so a full down-and-up cycle takes 4 s.
        scanAnimator.setDuration(2000);
        scanAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scanAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scanAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A surface that outlived the pause gets no surfaceCreated, so the camera is reopened here.
        SurfaceHolder holder = surfaceView.getHolder();
        if (hasCameraPermission && holder.getSurface() != null && holder.getSurface().isValid()) {
            openCamera(holder);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!decoding) return;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Uses the whole frame with no crop; ZXing reads the first width×height bytes, the
            // luminance plane of the preview data, e.g. 921600 bytes for a 1280×720 preview.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            reader.setHints(null);
            // decode throws when no code is found, which is what happens on most frames; the catch
            // below drops it and the next frame is tried.
            Result result = reader.decode(bitmap);
            if (result != null) {
                // Cleared before posting so frames arriving before handleResult runs are not
                // decoded again.
                decoding = false;
                String text = result.getText();
                mainHandler.post(() -> handleResult(text));
            }
        } catch (Exception e) {
            // 忽略解码异常
        }
    }

    // 处理扫描结果
    private void handleResult(String text) {
        if (text != null && (text.startsWith("http://") || text.startsWith("https://"))) {
            Intent intent = new Intent();
            intent.putExtra("scanned_url", text);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Toast.makeText(this, "请扫描有效的网页二维码", Toast.LENGTH_SHORT).show();
            // Scanning resumes 1.5 s later rather than at once, so the same code is not decoded
            // again immediately.
            mainHandler.postDelayed(() -> decoding = true, 1500);
        }
    }

}
