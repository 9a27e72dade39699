/*
 * Runs a minimal HTTP/1.1 server on raw sockets. start binds the ServerSocket and launches a
 * daemon accept thread. Each connection gets its own thread, which parses the request line,
 * headers and form body by hand, writes one reply and closes. Query and body parameters share one
 * map, and the path plus the do and word fields pick the reply and the action. running is the flag
 * that the accept loop and stop share.
 */
package androidx.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalrezo.llq.osc.base.App;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's local web server, on all of the device's addresses. Its page (GET /) lets a phone or
 * computer on the same network send a search or push a link; GET or POST /action with do=search or
 * do=push and word=… does it: a search goes on the event bus as ServerEvent(2, word), where the search page
 * opens its results; a pushed link opens on this device. A blank word is refused. running tells whether it
 * runs, stop() stops it.
 */
public class LocalServer {
    /**
     * Both forms post url-encoded do and word fields to /action, and serve reads those fields from
     * the body.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>远程搜索</title></head><body>"
            + "<form method=\"post\" action=\"/action\"><input type=\"hidden\" name=\"do\" value=\"search\">"
            + "<input name=\"word\" placeholder=\"片名\"><button>搜索</button></form>"
            + "<form method=\"post\" action=\"/action\"><input type=\"hidden\" name=\"do\" value=\"push\">"
            + "<input name=\"word\" placeholder=\"链接\"><button>推送</button></form></body></html>";

    /**
     * Volatile because stop writes it on one thread while the accept thread reads it.
     */
    public volatile boolean running;
    /**
     * The port actually bound, which can differ from the one asked for.
     */
    public int port;
    private ServerSocket socket;

    /** Listens on the wanted port, or on a free one when that is taken. */
    public void start(int wanted) throws IOException {
        try {
            socket = new ServerSocket(wanted);
        } catch (IOException e) {
            // Port 0 lets the system pick any free port.
            socket = new ServerSocket(0);
        }
        port = socket.getLocalPort();
        running = true;
        Thread thread = new Thread(this::accept, "local-server");
        // As a daemon thread, it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        try {
            // Closing the socket makes the blocked accept throw; running is already false, so the
            // loop then returns.
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** Opens a pushed link on this device with the app that shows it. */
    public static void push(Context context, String link) {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as App.instance.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // serve calls this from a socket thread, so the start and any toast are moved to the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "无法打开: " + link, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void accept() {
        while (running) {
            try {
                Socket client = socket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                // While running is true, a failed accept is ignored and the loop waits for the
                // next client.
                if (!running) return;
            }
        }
    }

    private void serve(Socket client) {
        // try-with-resources closes the connection after the reply. On any error, the catch below
        // swallows it and no reply is sent.
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            // For example, GET /action?do=search&word=abc HTTP/1.1 splits into method, target and
            // version.
            String[] request = readLine(in).split(" ");
            int length = 0;
            // Headers end at the blank line, and only Content-Length is kept. EOF also ends the
            // loop, because readLine then returns an empty string.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    // A non-numeric value throws, and the connection closes with no reply.
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            // In the example above, path is /action and params gets do=search and word=abc.
            String target = request.length > 1 ? request[1] : "/";
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<>();
            if (q >= 0) parse(target.substring(q + 1), params);
            byte[] form = new byte[length];
            // Reads until length bytes have arrived or the stream ends, when read returns -1.
            for (int done = 0, r = 0; done < length && r >= 0; done += Math.max(r, 0)) r = in.read(form, done, length - done);
            // Body pairs are parsed after the query, so a key found in both takes the body's
            // value. An empty body adds nothing.
            parse(new String(form, StandardCharsets.UTF_8), params);

            int status = 200;
            String type = "text/plain; charset=utf-8", reply = "ok";
            // The trimmed word is checked only for /action; GET / serves the page whatever it
            // carries.
            String word = params.containsKey("word") ? params.get("word").trim() : "";
            if ("/".equals(path)) {
                type = "text/html; charset=utf-8";
                reply = PAGE;
            } else if (!"/action".equals(path)) {
                status = 404;
                reply = "not found";
            } else if (word.isEmpty()) {
                status = 400;
                reply = "请输入内容";
            } else if ("search".equals(params.get("do"))) {
                EventBus.getDefault().post(new ServerEvent(2, word));
            } else if ("push".equals(params.get("do"))) {
                push(App.instance, word);
            } else {
                status = 400;
                reply = "unknown action";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            // Any status other than 200 gets the reason phrase Error. Content-Length counts UTF-8
            // bytes, so 请输入内容 is 5 characters but 15 bytes.
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time so that nothing past the line is taken from the stream the body
        // is later read from. CR is dropped, and EOF ends the line.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static void parse(String text, Map<String, String> into) throws IOException {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without = or with an empty name are skipped. URLDecoder turns + into a space
            // and %XX escapes into UTF-8 text, so word=a+b%21 gives "a b!".
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
