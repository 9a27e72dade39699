// Part of the stand-in server: the forum (posts and share-code items, categories, keyword search,
// paging, comments, likes, posting with an image, deleting) and the users' feedback.
package stubserver;

import static stubserver.StubServer.map;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public class Forum {
    public static final int PAGE_SIZE = 10;

    public static class Post {
        public int id, userId, typeId, groom;
        public String dataType = "post", title = "", content = "", imgurl = "", fxm = "", createdAt;
        // share-code items ("fxm")
        public String name = "", description = "", shareCode = "", icon = "", version = "";
        public int star = 5;
        public boolean recommended;
        public long publishTime;
        public final Set<Integer> likes = new LinkedHashSet<>();
        public final List<Map<String, Object>> comments = new ArrayList<>();
    }

    public static class Feedback {
        public int id, userId;
        public String type, content, time, reply = "", replyTime = "";
    }

    private final StubServer server;
    /** The boards by id. */
    public final Map<Integer, String> categories = new LinkedHashMap<>();
    public final List<Post> posts = new ArrayList<>();
    public final List<Feedback> feedback = new ArrayList<>();
    private int nextId = 1;

    Forum(StubServer server) {
        this.server = server;
        categories.put(1, "综合讨论");
        categories.put(2, "求助问答");
        categories.put(3, "资源分享");
    }

    void register() {
        server.acts.put("bbs_list", this::list);
        server.acts.put("bbs_detail", this::detail);
        server.acts.put("bbs_comment", this::comment);
        server.acts.put("bbs_like", this::like);
        server.acts.put("bbs_publish", this::publish);
        server.acts.put("bbs_delete", this::delete);
        server.acts.put("user_posts", this::userPosts);
        server.acts.put("user_feedback", this::feedback);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public synchronized Post addPost(Users.User u, int typeId, String title, String content, String imgurl, String fxm) {
        Post p = new Post();
        p.id = nextId++;
        p.userId = u == null ? 0 : u.id;
        p.typeId = typeId;
        p.title = title;
        p.content = content;
        p.imgurl = imgurl;
        p.fxm = fxm;
        p.createdAt = now();
        posts.add(p);
        return p;
    }

    public synchronized Post addShareCode(Users.User u, String name, String shareCode, String version, String description) {
        Post p = addPost(u, 0, "", "", "", "");
        p.dataType = "fxm";
        p.name = name;
        p.shareCode = shareCode;
        p.version = version;
        p.description = description;
        p.publishTime = System.currentTimeMillis() / 1000;
        return p;
    }

    public synchronized Post byId(int id) {
        for (Post p : posts) if (p.id == id) return p;
        return null;
    }

    /** The staff's reply to a feedback. */
    public synchronized void reply(int feedbackId, String text) {
        for (Feedback f : feedback) {
            if (f.id == feedbackId) {
                f.reply = text;
                f.replyTime = now();
            }
        }
    }

    private Map<String, Object> item(Post p) {
        Users.User u = server.users.byId(p.userId);
        Map<String, Object> m = map("id", p.id, "data_type", p.dataType, "type_id", p.typeId,
                "type_name", categories.getOrDefault(p.typeId, ""), "created_at", p.createdAt,
                "love", p.likes.size(), "comment", p.comments.size(),
                "user", u != null ? u.name : "", "user_pic", u != null ? u.pic : "",
                "title", p.title, "fxm", p.fxm);
        if ("fxm".equals(p.dataType)) {
            m.putAll(map("name", p.name, "description", p.description, "share_code", p.shareCode, "icon", p.icon,
                    "version", p.version, "star", p.star, "publish_time", p.publishTime,
                    "is_recommend", p.recommended ? 1 : 0));
        } else {
            m.putAll(map("content", p.content, "groom", p.groom, "imgurl", p.imgurl));
        }
        return m;
    }

    /** Newest first, one page of those that pass. */
    private synchronized List<Map<String, Object>> page(Predicate<Post> pass, int page) {
        List<Map<String, Object>> out = new ArrayList<>();
        int skip = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = posts.size() - 1; i >= 0 && out.size() < PAGE_SIZE; i--) {
            if (pass.test(posts.get(i)) && skip-- <= 0) out.add(item(posts.get(i)));
        }
        return out;
    }

    private Object list(Req req) {
        int typeId = req.getInt("type_id", 0);
        boolean fxmOnly = req.getInt("fxm_only", 0) == 1;
        String keyword = req.get("keyword").trim();
        List<Map<String, Object>> data = page(p -> (!fxmOnly || "fxm".equals(p.dataType))
                && (typeId <= 0 || p.typeId == typeId)
                && (keyword.isEmpty() || (p.title + "\n" + p.content + "\n" + p.name + "\n" + p.description)
                .contains(keyword)), req.getInt("page", 1));
        List<Map<String, Object>> cats = new ArrayList<>();
        categories.forEach((id, name) -> cats.add(map("id", id, "name", name)));
        return map("code", 1, "message", "ok", "data", data, "res", map("data", data, "categories", cats));
    }

    private Object detail(Req req) {
        Post p = byId(req.getInt("id", 0));
        if (p == null) return map("code", 0, "msg", "帖子不存在");
        Users.User me = req.user();
        Map<String, Object> data = item(p);
        boolean fxm = "fxm".equals(p.dataType);
        data.putAll(map("title", fxm ? p.name : p.title, "content", fxm ? p.description : p.content,
                "fxm", fxm ? p.shareCode : p.fxm, "is_liked", me != null && p.likes.contains(me.id),
                "comments", new ArrayList<>(p.comments)));
        return map("code", 1, "msg", "ok", "data", data);
    }

    private Object comment(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        Post p = byId(req.getInt("post_id", 0));
        if (p == null) return map("code", 0, "msg", "帖子不存在");
        String content = req.get("content").trim();
        if (content.isEmpty()) return map("code", 0, "msg", "评论内容不能为空");
        Map<String, Object> c;
        synchronized (this) {
            c = map("id", nextId++, "content", content, "user", me.name, "user_pic", me.pic, "created_at", now());
            p.comments.add(c);
        }
        return map("code", 1, "msg", "评论成功", "data", c);
    }

    private Object like(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        Post p = byId(req.getInt("post_id", 0));
        if (p == null) return map("code", 0, "msg", "帖子不存在");
        boolean liked;
        synchronized (this) {
            liked = !p.likes.remove(me.id);
            if (liked) p.likes.add(me.id);
        }
        return map("code", 1, "msg", liked ? "点赞成功" : "已取消点赞",
                "data", map("is_liked", liked, "love", p.likes.size()));
    }

    private Object publish(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        String title = req.get("title").trim(), content = req.get("content").trim();
        if (title.isEmpty() || content.isEmpty()) return map("code", 0, "msg", "标题和内容不能为空");
        int typeId = req.getInt("type_id", 0);
        if (!categories.containsKey(typeId)) return map("code", 0, "msg", "请选择分类");
        String imgurl = "";
        if (req.files.containsKey("image")) {
            String path = "/upload/bbs/" + System.nanoTime() + "_" + req.fileNames.get("image");
            server.files.put(path, req.files.get("image"));
            imgurl = server.url() + path;
        }
        Post p = addPost(me, typeId, title, content, imgurl, req.get("fxm").trim());
        return map("code", 1, "msg", "发布成功", "data", map("id", p.id));
    }

    private Object delete(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        Post p = byId(req.getInt("id", 0));
        if (p == null || p.userId != me.id) return map("code", 0, "msg", "帖子不存在");
        synchronized (this) {
            posts.remove(p);
        }
        return map("code", 1, "msg", "删除成功");
    }

    private Object userPosts(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        return map("code", 1, "msg", "ok",
                "data", page(p -> p.userId == me.id && "post".equals(p.dataType), req.getInt("page", 1)));
    }

    private synchronized Object feedback(Req req) {
        Users.User me = req.user();
        if (me == null) return map("code", 0, "msg", "请先登录");
        String action = req.get("action");
        if ("submit".equals(action)) {
            String content = req.get("content").trim();
            if (content.isEmpty()) return map("code", 0, "msg", "请输入反馈内容");
            Feedback f = new Feedback();
            f.id = nextId++;
            f.userId = me.id;
            f.type = req.get("type");
            f.content = content;
            f.time = now();
            feedback.add(f);
            return map("code", 1, "msg", "提交成功");
        }
        if ("delete".equals(action)) {
            int id = req.getInt("id", 0);
            boolean removed = feedback.removeIf(f -> f.id == id && f.userId == me.id);
            return removed ? map("code", 1, "msg", "删除成功") : map("code", 0, "msg", "反馈不存在");
        }
        String filter = req.get("filter");
        List<Map<String, Object>> list = new ArrayList<>();
        int all = 0, replied = 0;
        for (int i = feedback.size() - 1; i >= 0; i--) {
            Feedback f = feedback.get(i);
            if (f.userId != me.id) continue;
            boolean hasReply = !f.reply.isEmpty();
            all++;
            if (hasReply) replied++;
            if ("replied".equals(filter) && !hasReply || "unreplied".equals(filter) && hasReply) continue;
            list.add(map("id", f.id, "type", f.type, "content", f.content, "time", f.time,
                    "reply_count", hasReply ? 1 : 0, "reply", f.reply, "reply_time", f.replyTime));
        }
        return map("code", 1, "msg", "ok",
                "data", map("list", list, "all", all, "unreplied", all - replied, "replied", replied));
    }
}
