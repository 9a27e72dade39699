/*
 * Connects to a box through a StreamClient kept in static fields, so fragments and dialogs can
 * reach it through sendCommand, appendLog and setPushListener without holding the activity. init
 * wires the views and adds DeviceInfoFragment synchronously. It then replaces any earlier client
 * and connects; on success the fragment is asked to fetch the device info. Pushes from the box are
 * reposted to the main thread before they reach the current push listener. onDestroy clears the
 * shared state only if this activity is still the current instance.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.base.BackClickListener;
import androidx.base.DeviceControlDialog;
import androidx.base.StreamClient;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.ui.fragment.DeviceInfoFragment;

import org.json.JSONObject;

/**
 * 设备控制页面: connects to a box (extras "device_ip", "device_name"), shows its info in
 * DeviceInfoFragment and a log of the commands, and opens its remote screen.
 */
public class DeviceControlActivity extends BaseActivity {

    /**
     * StreamClient reports each request's outcome here, possibly off the main thread, which is why
     * the connect handlers below go through runOnUiThread.
     */
    public interface DeviceCallback {
        void onSuccess(JSONObject result);

        void onError(String error);
    }

    public interface PushListener {
        void onPush(String action, Object payload);
    }

    /** The open control screen and its connection; the commands and the log go through them. */
    public static DeviceControlActivity instance;
    public static StreamClient client;
    /** Gets the box's pushes, on the main thread. */
    public static PushListener pushListener;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TextView titleText;
    public TextView statusText;
    public TextView logText;
    public DeviceInfoFragment infoFragment;
    public String deviceIp;
    public String deviceName;

    @Override
    public int getLayoutId() {
        return R.layout.activity_device_control;
    }

    @Override
    public void init() {
        instance = this;
        deviceIp = getIntent().getStringExtra("device_ip");
        deviceName = getIntent().getStringExtra("device_name");
        titleText = findViewById(R.id.tvTitle);
        statusText = findViewById(R.id.tvStatus);
        logText = findViewById(R.id.tvLog);
        titleText.setText(deviceName);
        findViewById(R.id.btnBack).setOnClickListener(new BackClickListener(this));
        findViewById(R.id.btnStream).setOnClickListener(v ->
                DeviceControlDialog.open(this, FullscreenStreamActivity.class, deviceIp, deviceName));

        infoFragment = new DeviceInfoFragment();
        // commitNow adds the fragment at once, so infoFragment is attached before the connect
        // reply can call fetchDeviceInfo.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, infoFragment).commitNow();

        statusText.setText("连接中...");
        appendLog("\uD83D\uDD0C 连接设备 " + deviceIp);
        // A client left from an earlier screen is closed before the static field is replaced.
        if (client != null) client.close();
        client = new StreamClient(deviceIp, (action, payload) -> mainHandler.post(() -> {
            if (pushListener != null) pushListener.onPush(action, payload);
        }));
        client.connect(new DeviceCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                runOnUiThread(() -> {
                    statusText.setText("已连接");
                    appendLog("\u2705 设备已连接");
                    infoFragment.fetchDeviceInfo("get_device_info");
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    statusText.setText("连接失败");
                    logError(error);
                });
            }
        });
    }

    public static void sendCommand(String action, String params, DeviceCallback callback) {
        // Read once into a local, so the null check and the send use the same client even if
        // onDestroy clears the field in between.
        StreamClient c = client;
        if (c == null) {
            callback.onError("设备未连接");
            return;
        }
        try {
            // params must be JSON object text, for example "{}". Malformed text throws, and the
            // error is reported through the callback as a parameter error.
            c.send(action, new JSONObject(params), callback);
        } catch (Exception e) {
            callback.onError("参数错误: " + e.getMessage());
        }
    }

    public static void appendLog(String text) {
        DeviceControlActivity activity = instance;
        // Does nothing when no control screen is open. The append is moved to the UI thread, so
        // any thread may log.
        if (activity != null) activity.runOnUiThread(() -> activity.logText.append(text + "\n"));
    }

    public static void logError(String text) {
        appendLog("\u274C " + text);
    }

    public static void setPushListener(PushListener listener) {
        pushListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An older instance destroyed after a newer one has started leaves the newer client,
        // listener and instance alone.
        if (instance == this) {
            client.close();
            client = null;
            pushListener = null;
            instance = null;
        }
    }
}
