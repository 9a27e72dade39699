package androidx.base;

import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to a box on the LAN, in JSON lines: the app sends {"id","action","params"}; the box
 * answers {"id","result"} or {"id","error"}, and pushes {"push","payload"} (device info, frames).
 * Replies and pushes arrive on the connection's own thread.
 */
public class StreamClient {
    /** The box's port; the Hawk setting "device_port" points it elsewhere. */
    public static final int DEFAULT_PORT = 9527;
    public final String host;
    public final int port = Hawk.get("device_port", DEFAULT_PORT);
    public final DeviceControlActivity.PushListener pushListener;
    public final Map<Integer, DeviceControlActivity.DeviceCallback> pending = new ConcurrentHashMap<>();
    public final ExecutorService writer = Executors.newSingleThreadExecutor();
    public final AtomicInteger nextId = new AtomicInteger();
    public volatile Socket socket;
    public volatile PrintWriter out;
    public volatile boolean closed;

    public StreamClient(String host, DeviceControlActivity.PushListener pushListener) {
        this.host = host;
        this.pushListener = pushListener;
    }

    public void connect(DeviceControlActivity.DeviceCallback callback) {
        new Thread(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), 5000);
                if (closed) {
                    s.close();
                    return;
                }
                out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
                socket = s;
            } catch (IOException e) {
                callback.onError("连接失败: " + e.getMessage());
                return;
            }
            callback.onSuccess(new JSONObject());
            read(s);
        }).start();
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                JSONObject message = new JSONObject(line);
                if (message.has("push")) {
                    pushListener.onPush(message.getString("push"), message.optJSONObject("payload"));
                    continue;
                }
                DeviceControlActivity.DeviceCallback callback = pending.remove(message.optInt("id"));
                if (callback == null) continue;
                if (message.has("error")) callback.onError(message.getString("error"));
                else callback.onSuccess(message.optJSONObject("result") != null ? message.getJSONObject("result") : new JSONObject());
            }
        } catch (Exception ignored) {
        }
        close();
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    public void send(String action, JSONObject params, DeviceControlActivity.DeviceCallback callback) {
        if (closed || !isConnected()) {
            if (callback != null) callback.onError("设备未连接");
            return;
        }
        int id = nextId.incrementAndGet();
        if (callback != null) pending.put(id, callback);
        JSONObject request = new JSONObject();
        try {
            request.put("id", id).put("action", action).put("params", params);
        } catch (Exception ignored) {
        }
        writer.execute(() -> out.println(request));
    }

    public void sendTouch(int x, int y, int action) {
        send("touch", new JSONObject(Map.of("x", x, "y", y, "action", action)), null);
    }

    public void sendSwipe(int x1, int y1, int x2, int y2, int duration) {
        send("swipe", new JSONObject(Map.of("x1", x1, "y1", y1, "x2", x2, "y2", y2, "duration", duration)), null);
    }

    public void close() {
        closed = true;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        writer.shutdown();
        for (DeviceControlActivity.DeviceCallback callback : pending.values()) callback.onError("连接已断开");
        pending.clear();
    }
}
