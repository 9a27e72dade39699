/*
 * Scans QR codes from the back camera's preview. Once camera permission is held and the preview
 * surface exists, surfaceCreated opens and configures the camera, and every preview frame is
 * decoded with ZXing. The scanning flag gates decoding: the first frame that decodes clears it and
 * posts ScanResultTask to the main handler, and restartScan sets it again. The camera is released
 * on pause, on surface loss and on destroy, and onResume or the permission result reopens it when
 * a valid surface already exists.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.ActivityClickListener;
import androidx.base.BackClickListener;
import androidx.base.ScanOverlayTask;
import androidx.base.ScanResultTask;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;

/**
 * QR码扫描页面
 */
public class QRScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public SurfaceView previewView;
    public View scanLineView;
    public View scanOverlayView;
    public ImageView flashButton;

    public Camera camera;
    public boolean flashOn = false;
    /**
     * Cleared after a successful decode, so later frames are ignored until restartScan sets it
     * again.
     */
    public boolean scanning = true;
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The running scan-line animator, kept so that releaseCamera and the next start can cancel it.
     */
    public ObjectAnimator scanAnimator;

    /**
     * One reader is reused for every frame.
     */
    public MultiFormatReader barcodeReader = new MultiFormatReader();

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_scan;
    }

    @Override
    public void init() {
        previewView = findViewById(R.id.surfaceView);
        scanLineView = findViewById(R.id.scanLine);
        scanOverlayView = findViewById(R.id.scanOverlay);

        flashButton = findViewById(R.id.btnFlash);

        // Back button
        findViewById(R.id.btnBack).setOnClickListener(new BackClickListener(this));

        // Flash toggle
        flashButton.setOnClickListener(new ActivityClickListener(this));

        // Posted to the overlay view so the task runs once the view is attached, not inside init.
        scanOverlayView.post(new ScanOverlayTask(this));

        // Request camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult. The surface callback is
            // added only once permission is granted, so the camera is not opened without it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
        } else {
            previewView.getHolder().addCallback(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // A denied or cancelled request (empty results) closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SurfaceHolder holder = previewView.getHolder();
                holder.addCallback(this);
                // A surface made before the callback was added gets no surfaceCreated for it.
                if (holder.getSurface() != null && holder.getSurface().isValid()) {
                    surfaceCreated(holder);
                }
            } else {
                Toast.makeText(this, "需要相机权限才能扫描二维码", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        try {
            // Camera.open throws when the camera is busy or missing, which lands in the catch and
            // closes the screen.
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
            // Rotates the preview display 90 degrees for portrait. Frames passed to onPreviewFrame
            // keep the sensor orientation.
            camera.setDisplayOrientation(90);

            Camera.Parameters params = camera.getParameters();
            // Continuous focus is preferred and auto focus is the fallback; otherwise the default
            // mode is kept.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            camera.setParameters(params);

            camera.setPreviewDisplay(holder);
            // From here on, frames arrive in onPreviewFrame until releaseCamera clears the
            // callback.
            camera.setPreviewCallback(this);
            camera.startPreview();

            startScanLineAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning) return;

        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // The whole preview frame is used as the luminance source, with no crop and no
            // mirroring.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            // Null hints make the reader try its default set of formats.
            barcodeReader.setHints(null);
            // decode throws when the frame holds no code, and the catch below swallows that.
            Result result = barcodeReader.decode(binaryBitmap);

            if (result != null) {
                // Cleared before posting, so frames that arrive while the result is handled are
                // skipped.
                scanning = false;
                String qrText = result.getText();
                mainHandler.post(new ScanResultTask(this, qrText));
            }
        } catch (Exception e) {
            // No code found in this frame; the next frame is tried
        }
    }

    public final void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches onPreviewFrame for a
            // released camera. Setting camera to null lets onResume see that it must reopen it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (scanAnimator != null) {
            scanAnimator.cancel();
        }
    }

    public final void restartScan() {
        scanning = true;
        startScanLineAnimation();
    }

    public final void startScanLineAnimation() {
        float density = getResources().getDisplayMetrics().density;
        // Half the travel is 120 dp in pixels. At density 3 that is 360, so the line moves from
        // -360 to 360 over 2000 ms and then back.
        int halfHeight = (int) (density * 120);
        if (scanAnimator != null) scanAnimator.cancel();
        ObjectAnimator animator = ObjectAnimator.ofFloat(scanLineView, "translationY",
                -halfHeight, halfHeight);
        animator.setDuration(2000);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
        // Each call builds a new animator after cancelling the previous one. Keeping the latest
        // lets releaseCamera cancel the one currently running.
        scanAnimator = animator;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running again after onPause is harmless, because camera is already null by then.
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
        SurfaceHolder holder = previewView.getHolder();
        if (camera == null && holder.getSurface() != null && holder.getSurface().isValid()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            surfaceCreated(holder);
        }
    }
}
