// Part of the stand-in server: the collect-interface act (caiji). It reads the video interface at a
// signed-in user's URL (its categories and its number of videos) and keeps what it found for them.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Collect {
    public static class Record {
        public int userId;
        public String url;
        public int classes, total;
    }

    private final StubServer server;
    public final List<Record> records = Collections.synchronizedList(new ArrayList<>());

    Collect(StubServer server) {
        this.server = server;
        server.acts.put("caiji", this::caiji);
    }

    private Object caiji(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        String url = req.get("url").trim();
        if (url.isEmpty()) return enc(fail(201, "请输入接口地址"));
        String body;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "ac=list").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return enc(fail(202, "接口无法访问"));
            try (InputStream in = c.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return enc(fail(202, "接口无法访问"));
        }
        Record r = new Record();
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            r.classes = json.getAsJsonArray("class").size();
            r.total = json.get("total").getAsInt();
        } catch (RuntimeException e) {
            return enc(fail(203, "接口格式错误"));
        }
        r.userId = u.id;
        r.url = url;
        records.add(r);
        server.log("caiji " + u.id + " " + url + " classes " + r.classes + " total " + r.total);
        return enc(ok(map("classes", r.classes, "total", r.total)));
    }
}
