/*
 * Tests the QR scanner activity and how it hands over to WebViewActivity, with ShadowWebEngine
 * installed as a shadow. openScanner grants camera permission and calls surfaceCreated on the fake
 * holder's callbacks. frame draws a QR code into an NV21 buffer of the camera's preview size, and
 * invokePreviewCallback feeds that buffer as if the camera had delivered it. The tests check three
 * things: a URL finishes the scanner with RESULT_OK and loads in the browser; other text keeps the
 * scanner open; and pausing then resuming gives a previewing camera again.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.BrowserScanActivity;
import com.jalrezo.llq.osc.ui.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@Config(shadows = ShadowWebEngine.class)
public class BrowserScanActivityTest extends ServerTestBase {

    /** Opens the scanner with camera permission and lets its preview surface come up. */
    private static BrowserScanActivity openScanner(Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BrowserScanActivity> c = Robolectric.buildActivity(BrowserScanActivity.class, intent).setup();
        BrowserScanActivity s = c.get();
        SurfaceHolder holder = s.surfaceView.getHolder();
        // Calls surfaceCreated on every callback registered with the fake holder, as a real
        // surface would when it appears.
        for (SurfaceHolder.Callback cb : shadowOf(s.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return s;
    }

    /** A camera preview frame (NV21) showing a QR code of text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at half that size, so
        // width*height*3/2 bytes. For example, 640x480 gives 307200 luma bytes plus 153600 chroma
        // bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // Luma 255 is white and chroma 128 is neutral, so the frame starts as a plain white image.
        Arrays.fill(data, (byte) 255);
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        // The code is a square 40 pixels smaller than the shorter side, drawn at offset (20, 20),
        // so a 20-pixel white margin surrounds it on that side. Dark modules are written as luma
        // 0.
        int side = Math.min(size.width, size.height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) data[(y + 20) * size.width + x + 20] = 0;
            }
        }
        return data;
    }

    @Test
    public void scannedUrlOpensInTheBrowser() throws Exception {
        WebViewActivity browser = WebViewActivityTest.open();
        browser.findViewById(R.id.btnScan).performClick();
        // The scan button must start the scanner for a result. Its intent is used below both to
        // build the scanner and to deliver the result back.
        ShadowActivity.IntentForResult started = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(BrowserScanActivity.class.getName(), started.intent.getComponent().getClassName());

        BrowserScanActivity scanner = openScanner(started.intent);
        String url = "https://127.0.0.1/scanned?from=qr";
        shadowOf(scanner.camera).invokePreviewCallback(frame(scanner.camera, url));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent is handed to the browser by hand, as the system would do on
        // returning to it.
        shadowOf(browser).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, browser.webView.getUrl());
        assertEquals(View.VISIBLE, browser.webView.getVisibility());
    }

    @Test
    public void codeThatIsNoUrlShowsToastAndScansOn() throws Exception {
        BrowserScanActivity scanner = openScanner(new Intent(RuntimeEnvironment.getApplication(), BrowserScanActivity.class));
        Camera camera = scanner.camera;
        // A Wi-Fi QR payload is valid QR text but no web address, so the scanner shows its toast
        // and stays open.
        shadowOf(camera).invokePreviewCallback(frame(camera, "WIFI:S:home;P:1234;;"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请扫描有效的网页二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // Runs 1.5 s of delayed main-looper work before the next frame, after which a scan of a
        // valid URL is accepted and finishes the scanner.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://127.0.0.1/after"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        // The scanned URL comes back in the "scanned_url" extra of the result intent.
        assertEquals("https://127.0.0.1/after", shadowOf(scanner).getResultIntent().getStringExtra("scanned_url"));
    }

    @Test
    @Config(shadows = ShadowLiveSurface.class)
    public void resumeReopensTheCameraThatPauseReleased() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<BrowserScanActivity> c = Robolectric.buildActivity(BrowserScanActivity.class).setup();
        BrowserScanActivity scanner = c.get();
        // Pausing must release the camera and clear the field. Resuming must open a camera again
        // and start its preview, with no surfaceCreated call from the test.
        c.pause();
        assertNull(scanner.camera);
        c.resume();
        assertTrue(shadowOf(scanner.camera).isPreviewing());
    }
}
