/*
 * Tests the QR scanner by feeding hand-built NV21 preview frames straight into onPreviewFrame.
 * openScanner grants the camera permission, builds the activity and hands surfaceCreated to every
 * callback on the preview's holder so the camera opens. It then fixes the preview at SIZE by SIZE
 * so the frames frameOf builds match the camera parameters. scan checks that scanning paused, then
 * drains the main looper so the effects of handling the code are visible. The last test uses
 * ShadowLiveSurface instead, to check that a permission grant and a pause/resume cycle open,
 * release and reopen the camera.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.QRScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubserver.Linked;
import stubserver.Users;

public class QRScanActivityTest extends ServerTestBase {
    /**
     * Preview width and height in pixels. frameOf draws a 200-pixel code with a 20-pixel margin on
     * each side: 20 + 200 + 20 = 240.
     */
    private static final int SIZE = 240;

    /** The scanner with its camera open on a SIZE x SIZE preview, as after the surface appears. */
    private QRScanActivity openScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QRScanActivity a = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        SurfaceHolder holder = a.previewView.getHolder();
        // Each callback registered on the fake holder is given surfaceCreated here. The camera
        // must be open afterwards, as the assertion below requires.
        for (SurfaceHolder.Callback callback : shadowOf(a.previewView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertNotNull(a.camera);
        Camera.Parameters params = a.camera.getParameters();
        // Ties the preview size the camera reports to the SIZE x SIZE layout that frameOf writes.
        params.setPreviewSize(SIZE, SIZE);
        a.camera.setParameters(params);
        return a;
    }

    /** A preview frame (NV21) that shows a QR code of text. */
    private static byte[] frameOf(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // An NV21 frame is a full-size luma plane followed by chroma bytes numbering half the
        // pixel count, hence width x height x 3 / 2. Here that is 240 x 240 x 3 / 2 = 86400 bytes.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        // Every byte starts at 0xFF, so the luma plane is white. The loop below writes only inside
        // the first SIZE x SIZE bytes, the luma plane.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < 200; y++) {
            // A set module at (x, y) becomes luma 0 at row y + 20, column x + 20. For example,
            // module (0, 0) lands at index 20 x 240 + 20 = 4820.
            for (int x = 0; x < 200; x++) if (code.get(x, y)) frame[(y + 20) * SIZE + x + 20] = 0;
        }
        return frame;
    }

    private static void scan(QRScanActivity a, String text) throws Exception {
        // The frame goes in directly on the test thread. Scanning must already be off when the
        // call returns, meaning the frame was taken and further frames are ignored while it is
        // handled.
        a.onPreviewFrame(frameOf(text), a.camera);
        assertFalse(a.scanning);
        // Runs whatever the main looper has queued, so callers can check toasts and finishing
        // right after scan.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanningABoxCodeBindsTheBoxAndCloses() throws Exception {
        Users.User me = Helpers.signIn(server, "alice", "13900000001");
        // A linked box with a fresh bind code. The test later expects the box's phone to have
        // become the signed-in user's.
        Linked.Account box = server.linked.add("", 10001, "box_new", "新盒子");
        QRScanActivity a = openScanner();
        // A bind code is the device_bind: prefix followed by the box's code.
        scan(a, "device_bind:" + box.bindCode);
        // The bind completes asynchronously, so the test polls until the activity is finishing
        // before it checks the box and the toast.
        waitFor(a::isFinishing);
        assertEquals(me.phone, box.phone);
        assertEquals("绑定成功", Helpers.toast());
    }

    @Test
    public void refusedCodesLetScanningGoOn() throws Exception {
        Helpers.signIn(server, "alice", "13900000001");
        QRScanActivity a = openScanner();
        // A code without the device_bind: prefix is refused with a toast. Scanning is back on as
        // soon as scan has idled the looper, with no waiting.
        scan(a, "https://example.org/");
        assertEquals("不是设备绑定二维码", Helpers.toast());
        assertTrue(a.scanning);

        // A well-formed but unknown code goes to the server. Scanning resumes only after the
        // refusal returns, hence the waitFor, and the screen stays open.
        scan(a, "device_bind:000000");
        waitFor(() -> a.scanning);
        assertEquals("绑定码无效或已过期", Helpers.toast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOff() {
        QRScanActivity a = openScanner();
        a.findViewById(R.id.btnFlash).performClick();
        // Each click flips the torch, and the mode is read back from the camera parameters. After
        // two clicks both the mode and flashOn are off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, a.camera.getParameters().getFlashMode());
        a.findViewById(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, a.camera.getParameters().getFlashMode());
        assertFalse(a.flashOn);
    }

    @Test
    @Config(shadows = ShadowLiveSurface.class)
    public void aGrantOnAShownSurfaceOpensTheCameraAndResumeReopensIt() {
        // The activity is built without the camera permission, so setup leaves camera null.
        // ShadowLiveSurface gives the holder a valid Surface and surfaceCreated is never called,
        // so only the grant below can open the camera.
        ActivityController<QRScanActivity> c = Robolectric.buildActivity(QRScanActivity.class).setup();
        QRScanActivity a = c.get();
        assertNull(a.camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application first, so a later permission check
        // agrees with the result that is then delivered by calling the callback directly.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(a.camera).isPreviewing());
        // Pausing releases the camera, leaving the field null. Resuming opens it again with the
        // preview running.
        c.pause();
        assertNull(a.camera);
        c.resume();
        assertTrue(shadowOf(a.camera).isPreviewing());
    }
}
