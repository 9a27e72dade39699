// Part of the stand-in server: the share codes (fxm posts) that bbs_list lists with fxm_only=1, newest
// first, a page at a time, filtered by type_id and keyword.
package stubserver;

import static stubserver.StubServer.map;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareCodes {
    public static final int PAGE_SIZE = 10;

    public static class Code {
        public int id, typeId, star = 5, love, comment;
        public String name, title = "", description = "", shareCode = "", fxm = "", icon = "", version = "";
        public String createdAt, typeName = "分享码", user = "", userPic = "";
        public boolean recommend;

        Map<String, Object> json() {
            return map("id", id, "name", name, "title", title, "description", description, "share_code", shareCode,
                    "fxm", fxm, "icon", icon, "version", version, "star", star, "love", love, "comment", comment,
                    "created_at", createdAt, "is_recommend", recommend ? 1 : 0, "type_name", typeName,
                    "user", user, "user_pic", userPic);
        }
    }

    public final List<Code> all = new ArrayList<>();

    ShareCodes(StubServer server) {
        server.acts.put("bbs_list", this::list);
    }

    /** A new share code, posted now. */
    public synchronized Code add(String name, String version, String fxm) {
        Code c = new Code();
        c.id = all.size() + 1;
        c.name = name;
        c.version = version;
        c.fxm = fxm;
        c.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        all.add(c);
        return c;
    }

    private synchronized Object list(Req req) {
        int typeId = req.getInt("type_id", 0);
        String keyword = req.get("keyword").trim().toLowerCase();
        List<Object> found = new ArrayList<>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Code c = all.get(i);
            String text = (c.name + "\n" + c.title + "\n" + c.shareCode + "\n" + c.fxm).toLowerCase();
            if ((typeId <= 0 || c.typeId == typeId) && text.contains(keyword)) found.add(c.json());
        }
        int from = (Math.max(1, req.getInt("page", 1)) - 1) * PAGE_SIZE;
        List<Object> page = found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()));
        return map("code", 1, "message", "", "data", new ArrayList<>(page));
    }
}
