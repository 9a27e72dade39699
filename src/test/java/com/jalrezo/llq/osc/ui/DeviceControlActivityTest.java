/*
 * Runs the device control and full-screen stream screens against a stub box on the loopback
 * address. Each test starts a BoxDevice, stores its port in Hawk under device_port, and opens a
 * screen with the box's IP and name as extras. The screen fetches device info, follows pushed
 * updates, or shows the stream and turns touches into commands the stub records. Stub fields are
 * changed mid-test to show that refreshes and pushes reach the UI.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;
import com.jalrezo.llq.osc.ui.activity.FullscreenStreamActivity;
import com.jalrezo.llq.osc.view.H264VideoStreamView;
import com.orhanobut.hawk.Hawk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubserver.BoxDevice;

public class DeviceControlActivityTest extends ServerTestBase {
    /**
     * Started before and stopped after every test, so no box outlives a test.
     */
    private BoxDevice device;

    @Before
    public void startDevice() throws Exception {
        // Started with port 0; the port it reports is written to Hawk so the screens connect to
        // this instance.
        device = new BoxDevice().start(0);
        Hawk.put("device_port", device.port());
    }

    @After
    public void stopDevice() throws Exception {
        device.stop();
    }

    private static Intent forBox(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("device_ip", "127.0.0.1").putExtra("device_name", "客厅盒子");
    }

    private static String text(DeviceControlActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void deviceInfoFillsFromTheBoxRefreshesAndFollowsItsPushes() {
        ActivityController<DeviceControlActivity> controller =
                Robolectric.buildActivity(DeviceControlActivity.class, forBox(DeviceControlActivity.class)).setup();
        DeviceControlActivity a = controller.get();
        // The shown model is the stub's model string with an HZ prefix.
        waitFor(() -> "HZ Box-1".equals(text(a, R.id.tvDeviceModel)));
        assertEquals("已连接", text(a, R.id.tvStatus));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardDevice).getVisibility());
        assertEquals("Android 9", text(a, R.id.tvAndroidVersion));
        assertEquals("1920x1080", text(a, R.id.tvScreenResolution));
        assertEquals("4核 @ 1.8GHz", text(a, R.id.tvCpuInfo));
        assertEquals("所有: 2.00 GB\n余量: 1.00 GB", text(a, R.id.tvRamInfo));
        assertEquals("127.0.0.1", text(a, R.id.tvIpAddress));
        assertTrue(text(a, R.id.tvLog).contains("设备信息获取成功"));

        // 512L << 20 bytes is 536870912, exactly 512 MB, so after a refresh the free RAM line ends
        // in 512.0 MB.
        device.availRam = 512L << 20;
        a.findViewById(R.id.btnRefreshInfo).performClick();
        waitFor(() -> text(a, R.id.tvRamInfo).endsWith("512.0 MB"));

        device.model = "Box-2";
        // A device_info_push message updates the model without any refresh tap.
        device.push("device_info_push", device.info());
        waitFor(() -> "HZ Box-2".equals(text(a, R.id.tvDeviceModel)));
        controller.pause().stop().destroy();
        // Destroying the screen must clear the static client so no connection is left over for
        // later tests.
        assertEquals(null, DeviceControlActivity.client);
    }

    @Test
    public void unreachableBoxShowsTheFailure() throws Exception {
        // Stopping the box first makes the connection fail, and a refresh with no connection shows
        // the not-connected hint.
        device.stop();
        DeviceControlActivity a = Robolectric.buildActivity(DeviceControlActivity.class,
                forBox(DeviceControlActivity.class)).setup().get();
        waitFor(() -> "连接失败".equals(text(a, R.id.tvStatus)));
        a.findViewById(R.id.btnRefreshInfo).performClick();
        waitFor(() -> a.findViewById(R.id.tvHintInfo).getVisibility() == View.VISIBLE);
        assertEquals("\u26a0\ufe0f 设备未连接", text(a, R.id.tvHintInfo));
    }

    @Test
    public void fullScreenViewSendsTapsAndSwipesAtStreamCoordinates() {
        device.width = 1280;
        device.height = 720;
        FullscreenStreamActivity a = Robolectric.buildActivity(FullscreenStreamActivity.class,
                forBox(FullscreenStreamActivity.class)).setup().get();
        H264VideoStreamView view = a.streamView;
        waitFor(() -> view.connected && a.frameCount > 0);
        assertEquals(1280, view.streamWidth);
        assertTrue(view.renderWidth > 0);

        // A point a quarter of the way into the drawn frame maps to a quarter of the 1280x720
        // stream, so the tap should arrive at 320, 180.
        float x = view.offsetX + view.renderWidth / 4, y = view.offsetY + view.renderHeight / 4;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        // Advances the main looper by 500 ms so delayed work from the tap runs before waiting on
        // the box.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> device.touches.size() == 2);
        assertArrayEquals(new int[]{320, 180, MotionEvent.ACTION_DOWN}, device.touches.get(0));
        assertArrayEquals(new int[]{320, 180, MotionEvent.ACTION_UP}, device.touches.get(1));

        // Three quarters across maps to x 960. The drag's down, move and up arrive as one swipe
        // from 320,180 to 960,180 and also as touches 2 to 4, making five touches in all.
        float x2 = view.offsetX + view.renderWidth * 3 / 4;
        t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + x2) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y, 0));
        waitFor(() -> device.swipes.size() == 1);
        assertArrayEquals(new int[]{320, 180, 960, 180, 128}, device.swipes.get(0));
        waitFor(() -> device.touches.size() == 5);
        assertArrayEquals(new int[]{320, 180, MotionEvent.ACTION_DOWN}, device.touches.get(2));
        assertArrayEquals(new int[]{960, 180, MotionEvent.ACTION_UP}, device.touches.get(4));
    }
}
