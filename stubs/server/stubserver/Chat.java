// Part of the stand-in server: chat rooms, their messages and long poll (chat_sync), image uploads,
// red packets (normal ones and "mine" ones, whose mine a grab hits when its points end in the mine
// number, and which then pays the packet's points to the sender), the points they move, each
// user's points detail, and the nickname change.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Chat {
    public static final long ONLINE_MS = 40_000;
    public static final long EXPIRE_MS = 24 * 3600_000L;

    public static class Room {
        public int id, maxMembers;
        public String name, avatar = "", description;
        public boolean isDefault;
        /** Raised on each change a poll waits for: a message, someone coming or going. */
        public int seq;
        public final Map<Integer, Long> online = new HashMap<>();
    }

    public static class Message {
        public long id, time;
        public int roomId, uid;
        public String type, content;
        public long packetId;
    }

    public static class Packet {
        public long id, time;
        public int roomId, uid, totalPoints, totalCount, type, mineNumber;
        public String wishes;
        public boolean refunded;
        public final List<Grab> grabs = new ArrayList<>();

        public int grabbedPoints() {
            int sum = 0;
            for (Grab g : grabs) sum += g.points;
            return sum;
        }

        public boolean expired(long now) {
            return grabs.size() < totalCount && now - time > EXPIRE_MS;
        }
    }

    public static class Grab {
        public int uid, points, penalty;
        public boolean hitMine;
        public long time;
    }

    public static class Entry {
        public String title, remark;
        public int points, changeType;
        public long time;
    }

    private final StubServer server;
    public final List<Room> rooms = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Long, Packet> packets = new LinkedHashMap<>();
    public final Map<Integer, List<Entry>> ledger = new HashMap<>();
    private final Random random = new Random();
    private long nextMessageId = 1, nextPacketId = 1;
    private int nextUpload = 1;

    Chat(StubServer server) {
        this.server = server;
        room(1, "综合大厅", "大家一起聊聊天", true);
        room(2, "影视交流", "好片推荐与观影讨论", false);
        room(3, "积分红包群", "发红包、抢积分", false);
        server.acts.put("chatroom_list", this::list);
        server.acts.put("chat_messages", this::history);
        server.acts.put("chat_sync", this::sync);
        server.acts.put("chat_send", this::send);
        server.acts.put("upload_image", this::upload);
        server.acts.put("send_red_packet", this::sendPacket);
        server.acts.put("grab_red_packet", this::grab);
        server.acts.put("red_packet_detail", this::detail);
        server.acts.put("points_detail", this::pointsDetail);
        server.acts.put("update_nickname", this::nickname);
    }

    private void room(int id, String name, String description, boolean isDefault) {
        Room r = new Room();
        r.id = id;
        r.name = name;
        r.description = description;
        r.isDefault = isDefault;
        r.maxMembers = 500;
        rooms.add(r);
    }

    public synchronized Room room(int id) {
        for (Room r : rooms) if (r.id == id) return r;
        return null;
    }

    /** Marks u present in r (when signed in) and drops those gone quiet; a change wakes the polls. */
    private int online(Room r, Users.User u) {
        long now = System.currentTimeMillis();
        boolean changed = r.online.values().removeIf(seen -> now - seen > ONLINE_MS);
        if (u != null) changed |= r.online.put(u.id, now) == null;
        if (changed) {
            r.seq++;
            notifyAll();
        }
        return r.online.size();
    }

    private synchronized Object list(Req req) {
        List<Object> list = new ArrayList<>();
        for (Room r : rooms) {
            list.add(map("id", r.id, "name", r.name, "avatar", r.avatar, "description", r.description,
                    "online_count", online(r, null), "max_members", r.maxMembers, "is_default", r.isDefault ? 1 : 0));
        }
        return enc(ok(map("list", list)));
    }

    /** Messages before last_id (all when 0), the newest limit of them, oldest first. */
    private synchronized Object history(Req req) {
        Room r = room(req.getInt("room_id", 0));
        if (r == null) return enc(fail(201, "聊天室不存在"));
        Users.User u = req.user();
        online(r, u);
        long before = req.getInt("last_id", 0);
        int limit = Math.max(1, Math.min(req.getInt("limit", 50), 100));
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.roomId == r.id && (before <= 0 || m.id < before)) found.add(m);
        }
        return enc(ok(map("messages", json(found.subList(Math.max(0, found.size() - limit), found.size()), u))));
    }

    /**
     * Long poll: answers once the room has messages after last_id or has changed since seq, or
     * after timeout seconds (at most 30). With last_id 0 it sends the newest 100.
     */
    private synchronized Object sync(Req req) throws InterruptedException {
        Room r = room(req.getInt("room_id", 0));
        if (r == null) return enc(fail(201, "聊天室不存在"));
        Users.User u = req.user();
        long lastId = Long.parseLong(req.get("last_id").isEmpty() ? "0" : req.get("last_id"));
        int seq = req.getInt("seq", 0);
        long end = System.currentTimeMillis() + Math.max(0, Math.min(req.getInt("timeout", 30), 30)) * 1000L;
        online(r, u);
        List<Message> found = after(r, lastId);
        while (found.isEmpty() && r.seq == seq && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            found = after(r, lastId);
        }
        int count = online(r, u);
        long newLast = lastId;
        for (Message m : found) newLast = Math.max(newLast, m.id);
        return enc(ok(map("seq", r.seq, "last_id", newLast, "room", map("online_count", count), "messages", json(found, u))));
    }

    private List<Message> after(Room r, long lastId) {
        List<Message> found = new ArrayList<>();
        for (Message m : messages) if (m.roomId == r.id && m.id > lastId) found.add(m);
        return found.subList(Math.max(0, found.size() - 100), found.size());
    }

    private synchronized Message post(Room r, Users.User u, String type, String content, long packetId) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.roomId = r.id;
        m.uid = u.id;
        m.type = type;
        m.content = content;
        m.packetId = packetId;
        m.time = System.currentTimeMillis();
        messages.add(m);
        online(r, u);
        r.seq++;
        notifyAll();
        return m;
    }

    private Object send(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        Room r = room(req.getInt("room_id", 0));
        if (r == null) return enc(fail(201, "聊天室不存在"));
        String type = req.get("msg_type").isEmpty() ? "text" : req.get("msg_type");
        String content = req.get("content").trim();
        if (content.isEmpty()) return enc(fail(201, "消息内容不能为空"));
        if ("image".equals(type)) {
            Map<?, ?> image = StubServer.GSON.fromJson(content, Map.class);
            if (image == null || !(image.get("image_url") instanceof String)) return enc(fail(201, "图片地址错误"));
        } else if (!"text".equals(type)) {
            return enc(fail(201, "不支持的消息类型"));
        }
        Message m = post(r, u, type, content, 0);
        synchronized (this) {
            return enc(ok(json(m, u)));
        }
    }

    /** Stores an uploaded image and answers the path it is served under (relative to the base URL). */
    private Object upload(Req req) {
        if (req.user() == null) return enc(fail(401, "请先登录"));
        byte[] data = req.files.get("file");
        String name = req.fileNames.getOrDefault("file", "").toLowerCase();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        if (data == null || data.length == 0) return enc(fail(201, "请选择图片"));
        if (!List.of("jpg", "jpeg", "png", "gif", "webp").contains(ext)) return enc(fail(201, "只能上传图片"));
        String path;
        synchronized (this) {
            path = "uploads/chat/" + nextUpload++ + "." + ext;
        }
        server.files.put("/" + path, data);
        return enc(ok(map("url", path)));
    }

    private Object sendPacket(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        Room r = room(req.getInt("room_id", 0));
        if (r == null) return enc(fail(201, "聊天室不存在"));
        int total = req.getInt("total_points", 0), count = req.getInt("total_count", 0);
        int type = req.getInt("packet_type", 0), mine = req.getInt("mine_number", -1);
        String wishes = req.get("wishes").trim().isEmpty() ? "恭喜发财，大吉大利" : req.get("wishes").trim();
        if (count < 1 || count > 100) return enc(fail(201, "红包个数须在1到100之间"));
        if (total < count) return enc(fail(201, "每个红包至少1积分"));
        if (type != 0 && type != 1) return enc(fail(201, "红包类型错误"));
        if (type == 1 && (mine < 0 || mine > 9)) return enc(fail(201, "雷号须为0到9"));
        Packet p;
        synchronized (this) {
            if (u.fen < total) return enc(fail(201, "积分不足"));
            u.fen -= total;
            record(u, "发红包", total, 2, type == 1 ? "扫雷红包 雷号" + mine : wishes);
            p = new Packet();
            p.id = nextPacketId++;
            p.roomId = r.id;
            p.uid = u.id;
            p.totalPoints = total;
            p.totalCount = count;
            p.type = type;
            p.mineNumber = type == 1 ? mine : 0;
            p.wishes = wishes;
            p.time = System.currentTimeMillis();
            packets.put(p.id, p);
        }
        Message m = post(r, u, "red_packet", "", p.id);
        return enc(ok(map("message_id", m.id, "packet_id", p.id, "my_points", u.fen)));
    }

    private synchronized Object grab(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        Packet p = packets.get((long) req.getInt("packet_id", 0));
        if (p == null) return enc(fail(201, "红包不存在"));
        if (refundIfExpired(p)) return enc(fail(201, "红包已过期"));
        for (Grab g : p.grabs) if (g.uid == u.id) return enc(fail(201, "您已经领过这个红包了"));
        int left = p.totalCount - p.grabs.size();
        if (left == 0) return enc(fail(201, "红包已抢完"));
        int remain = p.totalPoints - p.grabbedPoints();
        // at most twice the fair share, and at least 1 left for each packet after this one
        int cap = Math.min(remain - (left - 1), Math.max(1, 2 * remain / left));
        Grab g = new Grab();
        g.uid = u.id;
        g.points = left == 1 ? remain : 1 + random.nextInt(cap);
        g.time = System.currentTimeMillis();
        u.fen += g.points;
        record(u, "抢红包", g.points, 1, null);
        Users.User sender = server.users.byId(p.uid);
        if (p.type == 1 && g.points % 10 == p.mineNumber) {
            g.hitMine = true;
            g.penalty = Math.min(p.totalPoints, u.fen);
            u.fen -= g.penalty;
            sender.fen += g.penalty;
            record(u, "踩雷赔付", g.penalty, 2, "雷号" + p.mineNumber);
            record(sender, "踩雷收入", g.penalty, 1, u.name + "踩雷");
        }
        p.grabs.add(g);
        return enc(ok(map("points", g.points, "remain_count", left - 1, "my_points", u.fen,
                "hit_mine", g.hitMine, "penalty", g.penalty)));
    }

    /** An expired packet gives its sender back what is left of it, once. */
    private boolean refundIfExpired(Packet p) {
        if (!p.expired(System.currentTimeMillis())) return false;
        if (!p.refunded) {
            p.refunded = true;
            Users.User sender = server.users.byId(p.uid);
            int left = p.totalPoints - p.grabbedPoints();
            sender.fen += left;
            record(sender, "红包退回", left, 1, "红包过期未领完");
        }
        return true;
    }

    private synchronized Object detail(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        Packet p = packets.get((long) req.getInt("packet_id", 0));
        if (p == null) return enc(fail(201, "红包不存在"));
        refundIfExpired(p);
        boolean finished = p.grabs.size() == p.totalCount;
        Grab best = null;
        for (Grab g : p.grabs) if (finished && (best == null || g.points > best.points)) best = g;
        int mine = 0;
        List<Object> records = new ArrayList<>();
        for (Grab g : p.grabs) {
            Users.User grabber = server.users.byId(g.uid);
            if (g.uid == u.id) mine = g.points;
            records.add(map("uid", g.uid, "username", grabber.name, "avatar", grabber.pic, "points", g.points,
                    "is_best", g == best, "hit_mine", g.hitMine, "penalty", g.penalty, "time_str", time("HH:mm:ss", g.time)));
        }
        Users.User sender = server.users.byId(p.uid);
        return enc(ok(map("sender_name", sender.name, "sender_avatar", sender.pic, "wishes", p.wishes,
                "packet_type", p.type, "mine_number", p.mineNumber, "my_points", mine, "grabbed_count", p.grabs.size(),
                "total_count", p.totalCount, "grabbed_points", p.grabbedPoints(), "records", records)));
    }

    private synchronized Object pointsDetail(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        List<Object> list = new ArrayList<>();
        List<Entry> entries = ledger.getOrDefault(u.id, new ArrayList<>());
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            list.add(map("title", e.title, "points", e.points, "change_type", e.changeType,
                    "time_str", time("yyyy-MM-dd HH:mm", e.time), "remark", e.remark));
        }
        return enc(ok(map("list", list)));
    }

    private Object nickname(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        String name = req.get("nickname").trim();
        if (name.isEmpty() || name.length() > 20) return enc(fail(201, "昵称须为1到20个字"));
        u.name = name;
        return enc(ok(map("name", name)));
    }

    private void record(Users.User u, String title, int points, int changeType, String remark) {
        Entry e = new Entry();
        e.title = title;
        e.points = points;
        e.changeType = changeType;
        e.remark = remark;
        e.time = System.currentTimeMillis();
        ledger.computeIfAbsent(u.id, k -> new ArrayList<>()).add(e);
    }

    private List<Object> json(List<Message> list, Users.User viewer) {
        List<Object> out = new ArrayList<>();
        for (Message m : list) out.add(json(m, viewer));
        return out;
    }

    /** A message as the app reads it; a red packet's content is its state as the viewer sees it. */
    private Map<String, Object> json(Message m, Users.User viewer) {
        Users.User from = server.users.byId(m.uid);
        String content = m.content;
        if ("red_packet".equals(m.type)) {
            Packet p = packets.get(m.packetId);
            boolean grabbed = false;
            for (Grab g : p.grabs) grabbed |= viewer != null && g.uid == viewer.id;
            int status = p.grabs.size() == p.totalCount ? 1 : p.expired(System.currentTimeMillis()) ? 2 : 0;
            content = StubServer.GSON.toJson(map("packet_id", p.id, "wishes", p.wishes, "total_count", p.totalCount,
                    "status", status, "grabbed_count", p.grabs.size(), "packet_type", p.type, "is_grabbed", grabbed,
                    "total_points", p.totalPoints, "mine_number", p.mineNumber));
        }
        return map("id", m.id, "uid", m.uid, "username", from.name, "avatar", from.pic.isEmpty() ? null : from.pic,
                "content", content, "msg_type", m.type, "create_time", m.time / 1000,
                "time_str", time("yyyy-MM-dd HH:mm:ss", m.time));
    }

    private static String time(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
