// Stand-in for the app's own server, which can't be had: plain Java on 127.0.0.1, its state in memory.
// It answers each act the app's code calls, checks the app's signs and encrypts replies as the app's
// CryptoUtils reads them. Run alone: java stubserver.StubServer [port]; the tests start it in-process.
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
    public interface Act {
        Object handle(Req req) throws Exception;
    }

    public static final Gson GSON = new Gson();
    /** Acts by name (api.php?act=…), and other paths. */
    public final Map<String, Act> acts = new HashMap<>();
    public final Map<String, Act> paths = new HashMap<>();
    /** Uploaded files by path, served back under that path. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public final Users users = new Users(this);
    public final Linked linked = new Linked(this);
    public final Market market = new Market(this);
    public final Forum forum = new Forum(this);
    public final Wallet wallet = new Wallet(this);
    public final Chat chat = new Chat(this);
    public final Collect collect = new Collect(this);
    private HttpServer http;

    public StubServer() {
        users.register();
        new Points(this).register();
        forum.register();
        new Profile(this);
        new Videos(this).register();
        new Account(this);
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[stub-server] " + line);
    }

    /** The last logged line that starts with prefix, less the prefix; null if none. */
    public String lastLog(String prefix) {
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                if (log.get(i).startsWith(prefix)) return log.get(i).substring(prefix.length());
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            Req req = new Req(this, ex);
            String path = ex.getRequestURI().getPath();
            Act act = path.endsWith("/api.php") ? acts.get(req.query.get("act")) : paths.get(path);
            if (act != null) {
                Object reply = act.handle(req);
                if (reply instanceof byte[]) type = "text/html; charset=utf-8";
                body = (reply instanceof byte[] ? (byte[]) reply
                        : (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8));
                log(path + " " + req.query.getOrDefault("act", "") + " -> " + body.length + " bytes");
            } else if (files.containsKey(path)) {
                body = files.get(path);
                type = "application/octet-stream";
            } else {
                status = 404;
                body = GSON.toJson(fail(404, "not found")).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = GSON.toJson(fail(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static Map<String, Object> ok(Object msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", 200);
        reply.put("msg", msg);
        return reply;
    }

    public static Map<String, Object> fail(int code, String msg) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }

    /** The reply encrypted, for the acts whose every caller reads it through CryptoUtils. */
    public static String enc(Object reply) {
        return Crypto.encrypt(GSON.toJson(reply));
    }

    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer server = new StubServer().start(port);
        System.out.println("[stub-server] listening on " + server.url());
    }
}
