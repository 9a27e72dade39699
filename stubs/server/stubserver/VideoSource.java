// Stand-in for the video source, an outside server that can't be had: plain Java on 127.0.0.1, its
// state in memory. It serves its categories (?ac=list), a category's videos page by page
// (?ac=videolist&t=<type_id>&pg=<page>, or &wd=<word> for the names that hold it) and each video's
// playable media (/media/<vod_id>.mp4, a short H.264 clip). Run alone: java stubserver.VideoSource [port]; 8766 is the app's default source
// (the Hawk setting "source_url"); the tests start it in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.StubServer.GSON;
import static stubserver.StubServer.map;

public class VideoSource {
    public static final String API = "/api.php/provide/vod/";
    public static final int PAGE_SIZE = 20;
    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)\\.mp4");

    public static class Video {
        public int id, typeId;
        public String name, remarks;
    }

    public final Map<Integer, String> types = new LinkedHashMap<>();
    public final List<Video> videos = new ArrayList<>();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final byte[] clip;
    private HttpServer http;

    public VideoSource() throws IOException {
        clip = Files.readAllBytes(Path.of("stubs/server/stubserver/sample.mp4"));
        addType(1, "电影", 45);
        addType(2, "电视剧", 25);
        addType(3, "动漫", 8);
        addType(4, "纪录片", 0);
    }

    private void addType(int id, String name, int count) {
        types.put(id, name);
        for (int i = 1; i <= count; i++) add(id, name + " " + i);
    }

    public synchronized Video add(int typeId, String name) {
        Video v = new Video();
        v.id = videos.size() + 1;
        v.typeId = typeId;
        v.name = name;
        v.remarks = v.id % 3 == 0 ? "HD" : "更新至" + (v.id % 12 + 1) + "集";
        videos.add(v);
        return v;
    }

    public VideoSource start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** The interface's address, as the app's "source_url" setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    private synchronized Object reply(Map<String, String> q) {
        if ("list".equals(q.get("ac"))) {
            List<Object> classes = new ArrayList<>();
            types.forEach((id, name) -> classes.add(map("type_id", id, "type_name", name)));
            return map("code", 1, "msg", "数据列表", "class", classes, "total", videos.size());
        }
        if (!"videolist".equals(q.get("ac"))) return null;
        List<Video> of = new ArrayList<>();
        String t = q.get("t"), wd = q.get("wd");
        for (Video v : videos) {
            if ((t == null || String.valueOf(v.typeId).equals(t)) && (wd == null || v.name.contains(wd))) of.add(v);
        }
        int pageCount = Math.max(1, (of.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page;
        try {
            page = Math.max(1, Integer.parseInt(q.getOrDefault("pg", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        List<Object> list = new ArrayList<>();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        for (Video v : of.subList(Math.min(of.size(), (page - 1) * PAGE_SIZE), Math.min(of.size(), page * PAGE_SIZE))) {
            list.add(map("vod_id", v.id, "type_id", v.typeId, "vod_name", v.name, "vod_pic", "",
                    "vod_remarks", v.remarks, "vod_play_url", base + "/media/" + v.id + ".mp4"));
        }
        return map("code", 1, "msg", "数据列表", "page", page, "pagecount", pageCount, "limit", PAGE_SIZE,
                "total", of.size(), "list", list);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        log.add(path + (raw == null ? "" : "?" + raw));
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        Matcher media = MEDIA.matcher(path);
        if (path.equals(API)) {
            Object reply = reply(q);
            if (reply != null) body = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        } else if (media.matches() && Integer.parseInt(media.group(1)) <= videos.size()) {
            body = clip;
            type = "video/mp4";
        }
        int status = body == null ? 404 : 200;
        if (body == null) body = GSON.toJson(map("code", 0, "msg", "not found")).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        VideoSource source = new VideoSource().start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("[video-source] listening on " + source.url());
    }
}
