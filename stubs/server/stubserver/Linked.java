// Part of the stand-in server: the accounts of the user's other apps that share the user's phone
// (linked accounts), their renaming, VIP bought with points, unlinking, and binding a box by the code
// that its QR code carries.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Linked {
    /** Points that one VIP day costs. */
    public static final int POINTS_PER_DAY = 1000;
    /** A box or app counts as online when it was active this recently (seconds). */
    public static final int ONLINE_SECONDS = 60;

    public static class Account {
        public int id, appid, vipDays;
        public String user, name, pic = "", model = "", deviceIp = "", phone = "", bindCode;
        /** Last activity, epoch seconds. */
        public long lastActive;
    }

    private final StubServer server;
    public final List<Account> all = new ArrayList<>();

    Linked(StubServer server) {
        this.server = server;
        server.acts.put("linked_accounts", this::list);
        server.acts.put("linked_rename", req -> act(req, (u, a) -> {
            String name = req.get("name").trim();
            if (name.isEmpty()) return fail(201, "名称不能为空");
            a.name = name;
            return ok(map("id", a.id, "name", a.name));
        }));
        server.acts.put("linked_transfer_vip", req -> act(req, (u, a) -> {
            int days = req.getInt("days", 0);
            if (days <= 0) return fail(201, "请输入转移天数");
            if (u.fen < days * POINTS_PER_DAY) return fail(201, "积分不足");
            u.fen -= days * POINTS_PER_DAY;
            a.vipDays += days;
            return ok(map("vip_days", a.vipDays, "my_fen", u.fen));
        }));
        server.acts.put("linked_unbind", req -> act(req, (u, a) -> {
            a.phone = "";
            return ok("已解除关联");
        }));
        server.acts.put("device_bind", this::bind);
    }

    /** A new account of app appid; phone "" leaves it unlinked, to be bound by its bindCode. */
    public synchronized Account add(String phone, int appid, String user, String name) {
        Account a = new Account();
        a.id = 20001 + all.size();
        a.appid = appid;
        a.user = user;
        a.name = name;
        a.phone = phone;
        a.bindCode = String.valueOf(100000 + a.id * 7919 % 900000);
        a.lastActive = now();
        all.add(a);
        server.log("linked " + a.id + " bind code " + a.bindCode);
        return a;
    }

    /** How many accounts are linked to the phone. */
    public synchronized int count(String phone) {
        int n = 0;
        for (Account a : all) if (!phone.isEmpty() && phone.equals(a.phone)) n++;
        return n;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized Object list(Req req) {
        Users.User u = req.user();
        if (u == null) return fail(401, "请先登录");
        List<Map<String, Object>> accounts = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        for (Account a : all) {
            if (u.phone.isEmpty() || !u.phone.equals(a.phone)) continue;
            long idle = now() - a.lastActive;
            boolean online = idle < ONLINE_SECONDS;
            accounts.add(map("id", a.id, "user", a.user, "name", a.name, "pic", a.pic, "vip_days", a.vipDays,
                    "vip_status", a.vipDays > 0 ? 1 : 0, "model", a.model,
                    "last_time_str", format.format(new Date(a.lastActive * 1000)), "appid", a.appid,
                    "is_online", online, "last_active", a.lastActive, "offline_seconds", online ? 0 : idle,
                    "device_ip", a.deviceIp));
        }
        String phone = u.phone.length() >= 11 ? u.phone.substring(0, 3) + "****" + u.phone.substring(u.phone.length() - 4) : u.phone;
        return ok(map("has_phone", !u.phone.isEmpty(), "phone", phone, "my_fen", u.fen,
                "points_per_day", POINTS_PER_DAY, "count", accounts.size(), "accounts", accounts));
    }

    private interface Action {
        Object run(Users.User u, Account a);
    }

    /** An action on one of the signed-in user's linked accounts (param id). */
    private synchronized Object act(Req req, Action action) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        for (Account a : all) {
            if (a.id == req.getInt("id", 0) && !u.phone.isEmpty() && u.phone.equals(a.phone)) return enc(action.run(u, a));
        }
        return enc(fail(404, "账号不存在"));
    }

    private synchronized Object bind(Req req) {
        Users.User u = req.user();
        if (u == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        if (u.phone.isEmpty()) return enc(fail(201, "请先绑定手机号"));
        for (Account a : all) {
            if (a.bindCode.equals(req.get("code"))) {
                if (!a.phone.isEmpty()) return enc(fail(201, "该设备已被绑定"));
                a.phone = u.phone;
                server.log("bound " + a.id + " to " + u.phone);
                return enc(ok(map("id", a.id, "name", a.name)));
            }
        }
        return enc(fail(201, "绑定码无效或已过期"));
    }
}
