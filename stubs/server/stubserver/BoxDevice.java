// Stand-in for the TV box that the app controls, which can't be had: on 127.0.0.1 it answers the
// app's device commands in JSON lines (its device info, touches and swipes, which it records) and
// pushes its info and a stream of frames. The frames are numbered placeholder payloads, not video:
// the stand-in has no encoder. Run alone: java stubserver.BoxDevice [port].
package stubserver;

import static stubserver.StubServer.GSON;
import static stubserver.StubServer.map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BoxDevice {
    public String brand = "HZ", model = "Box-1", androidVersion = "Android 9", appVersion = "1.0.0";
    public String buildTime = "2024-05-01 12:00", productCode = "HZB100", serial = "SN0001", mac = "02:00:00:00:00:01";
    public int width = 1920, height = 1080, cpuCores = 4, cpuMhz = 1800;
    public long totalRam = 2L << 30, availRam = 1L << 30, totalStorage = 16L << 30, availStorage = 9L << 30;
    /** What the app sent: {x, y, action} per touch, {x1, y1, x2, y2, duration} per swipe. */
    public final List<int[]> touches = Collections.synchronizedList(new ArrayList<>());
    public final List<int[]> swipes = Collections.synchronizedList(new ArrayList<>());
    public volatile int framesSent;
    private final List<PrintWriter> clients = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private ServerSocket socket;

    public BoxDevice start(int port) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
        synchronized (clients) {
            for (PrintWriter out : clients) out.close();
        }
        pool.shutdownNow();
    }

    /** The device info, as the app's info screen reads it. */
    public Map<String, Object> info() {
        String hardware = GSON.toJson(map("cpu_cores", cpuCores, "cpu_freq_mhz", cpuMhz, "total_ram_bytes", totalRam,
                "available_ram_bytes", availRam, "total_storage_bytes", totalStorage,
                "available_storage_bytes", availStorage, "product_code", productCode, "serial_number", serial));
        return map("data", List.of(
                map("status", "online", "source", "device", "type", "device", "data", "", "brand", brand, "model", model),
                map("source", "system", "type", "android_version", "data", androidVersion),
                map("source", "system", "type", "screen_resolution", "data", width + "x" + height),
                map("source", "system", "type", "app_version", "data", appVersion),
                map("source", "system", "type", "build_timestamp", "data", buildTime),
                map("source", "hardware", "type", "hardware_info", "data", hardware),
                map("source", "hardware", "type", "network_info",
                        "data", GSON.toJson(map("ip_address", "127.0.0.1", "mac_address", mac)))));
    }

    /** Sends a push to every connected app. */
    public void push(String action, Object payload) {
        String line = GSON.toJson(map("push", action, "payload", payload));
        synchronized (clients) {
            for (PrintWriter out : clients) out.println(line);
        }
    }

    private void serve(Socket s) {
        PrintWriter out = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            clients.add(out);
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject req = JsonParser.parseString(line).getAsJsonObject();
                JsonObject p = req.has("params") ? req.getAsJsonObject("params") : new JsonObject();
                Object reply = answer(req.get("action").getAsString(), p, out);
                synchronized (clients) {
                    out.println(GSON.toJson(reply instanceof String
                            ? map("id", req.get("id").getAsInt(), "error", reply)
                            : map("id", req.get("id").getAsInt(), "result", reply)));
                }
            }
        } catch (Exception ignored) {
        } finally {
            clients.remove(out);
        }
    }

    /** A command's result, or its error text. */
    private Object answer(String action, JsonObject p, PrintWriter out) {
        switch (action) {
            case "get_device_info":
            // A refresh re-reads nothing here and gives the same fixed info as get_device_info.
            case "refresh_device_info":
                return info();
            // A touch or a swipe is only added to its list and answered with an empty result:
            // nothing on a screen is tapped or swiped, as the box would do.
            case "touch":
                touches.add(new int[]{p.get("x").getAsInt(), p.get("y").getAsInt(), p.get("action").getAsInt()});
                return map();
            case "swipe":
                swipes.add(new int[]{p.get("x1").getAsInt(), p.get("y1").getAsInt(), p.get("x2").getAsInt(),
                        p.get("y2").getAsInt(), p.get("duration").getAsInt()});
                return map();
            case "start_stream":
                pool.execute(() -> stream(out));
                return map("width", width, "height", height);
            default:
                return "未知指令: " + action;
        }
    }

    /** Ten frames a second to one app, while it stays connected. */
    private void stream(PrintWriter out) {
        for (int n = 1; clients.contains(out) && !out.checkError(); n++) {
            String frame = Base64.getEncoder().encodeToString(("frame " + n + " " + width + "x" + height).getBytes(StandardCharsets.UTF_8));
            synchronized (clients) {
                out.println(GSON.toJson(map("push", "frame", "payload", map("n", n, "data", frame))));
            }
            framesSent++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BoxDevice device = new BoxDevice().start(args.length > 0 ? Integer.parseInt(args[0]) : 9527);
        System.out.println("[box-device] listening on 127.0.0.1:" + device.port());
    }
}
