// Part of the stand-in server: the points tasks (add_points, with each task's daily or one-time
// limit), the user's task counts for today, and the points and balance histories.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Points {
    public static final int PAGE_SIZE = 20;
    /** task_type -> title, points, limit per day (0: no daily limit). */
    static final Object[][] TASKS = {
            {"watch_ad", "看视频赚钱", 300, 10},
            {"sign", "每日签到", 10, 1},
            {"share", "分享好友", 100, 1},
            {"invite", "邀请好友注册", 100, 0},
            {"bind_phone", "绑定手机号码", 50, 0},
    };

    private final StubServer server;

    Points(StubServer server) {
        this.server = server;
    }

    void register() {
        server.acts.put("add_points", this::addPoints);
        server.acts.put("points_history", req -> history(req, true));
        server.acts.put("money_history", req -> history(req, false));
    }

    /** Adds a row to u's points (isPoints) or balance history; type 1 is a gain, 2 a spending. */
    public static Map<String, Object> record(Users.User u, boolean isPoints, String task, String title,
                                             String remark, int type, Object amount) {
        Map<String, Object> row = map("task", task, "title", title, "remark", remark, "type", type,
                isPoints ? "points" : "money", amount,
                "create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        synchronized (u) {
            (isPoints ? u.pointsLog : u.moneyLog).add(0, row);
        }
        return row;
    }

    /** How often u did each task today (get_info's "tasks"). */
    public static Map<String, Object> today(Users.User u) {
        Map<String, Object> counts = map();
        for (Object[] t : TASKS) counts.put((String) t[0], count(u, (String) t[0], true));
        return counts;
    }

    private static int count(Users.User u, String task, boolean today) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        int n = 0;
        synchronized (u) {
            for (Map<String, Object> row : u.pointsLog) {
                if (task.equals(row.get("task")) && (!today || ((String) row.get("create_time")).startsWith(day))) n++;
            }
        }
        return n;
    }

    private Object addPoints(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        String type = req.get("task_type");
        if (!req.signed("token=" + req.get("token") + "&task_type=" + type + "&points=", req.get("points"))) {
            return enc(fail(201, "签名错误"));
        }
        Object[] task = null;
        for (Object[] t : TASKS) if (t[0].equals(type)) task = t;
        if (task == null) return enc(fail(201, "未知任务"));
        int points = (Integer) task[2], limit = (Integer) task[3];
        synchronized (u) {
            if (limit > 0 && count(u, type, true) >= limit) {
                return enc(fail(201, limit == 1 ? "今日已完成该任务" : "今日次数已达上限"));
            }
            if (type.equals("invite") && count(u, type, false) >= u.invited) {
                return enc(fail(201, "还没有新的好友通过你的邀请码注册"));
            }
            if (type.equals("bind_phone") && (u.phone.isEmpty() || count(u, type, false) > 0)) {
                return enc(fail(201, u.phone.isEmpty() ? "请先绑定手机号" : "已领取过该奖励"));
            }
            u.fen += points;
            record(u, true, type, (String) task[1], "任务奖励", 1, points);
            server.log("add_points " + u.id + " " + type + " +" + points + " = " + u.fen);
            return enc(ok(map("points", points, "fen", u.fen)));
        }
    }

    private Object history(Req req, boolean isPoints) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        int page = Math.max(1, req.getInt("page", 1));
        synchronized (u) {
            List<Map<String, Object>> all = isPoints ? u.pointsLog : u.moneyLog;
            int from = Math.min(all.size(), (page - 1) * PAGE_SIZE), to = Math.min(all.size(), from + PAGE_SIZE);
            return enc(ok(map("list", new ArrayList<>(all.subList(from, to)), "has_more", to < all.size())));
        }
    }
}
