// Part of the stand-in server: accounts, sign-in (password, SMS code, one-tap phone login), the
// app's config and the user's info.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Users {
    public static class User {
        public int id;
        public String account = "", password = "", name, pic = "", phone = "", email = "", sign = "";
        public int fen;
        public long vip;
        public String money = "0.00";
        public int invitedBy;
        public int invited;
        public boolean banned;
        public int isDefaultPass;
        /** The linked accounts, which the user's devices count. */
        Linked linked;
        /** Points and balance history rows, newest first (see Points). */
        public final List<Map<String, Object>> pointsLog = new ArrayList<>(), moneyLog = new ArrayList<>();

        public Map<String, Object> info() {
            return map("id", id, "name", name, "pic", pic, "phone", phone, "email", email, "sign", sign,
                    "fen", fen, "vip", vip, "money", money, "devices", linked.count(phone), "i_inv", invited,
                    "is_default_pass", isDefaultPass);
        }
    }

    private final StubServer server;
    public final List<User> all = new ArrayList<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The config that app_auth's get_config serves (InitBean's msg). */
    public final Map<String, Object> config = new LinkedHashMap<>();

    Users(StubServer server) {
        this.server = server;
        for (String f : new String[]{"video", "browser", "share_code", "share_image", "task", "community",
                "device", "device_market", "chatroom", "expense"}) {
            config.put("feature_" + f, "y");
        }
        config.put("app_bb", "1.0.0");
        config.put("app_nurl", "");
        config.put("app_nshow", "");
        config.put("ui_logo", "");
        config.put("app_about", "你好盒子|手机与电视盒子的好帮手");
        config.put("ui_group", "");
        config.put("exten", new ArrayList<>());
    }

    void register() {
        server.acts.put("app_auth", req -> enc(ok(config)));
        server.acts.put("user_reg", this::reg);
        server.acts.put("user_logon", this::logon);
        server.acts.put("send_code", this::sendCode);
        server.acts.put("sms_login", this::smsLogin);
        server.paths.put("/extend/api/phone_quick_login.php", this::quickLogin);
        server.acts.put("get_info", this::userInfo);
        server.acts.put("user_info", this::userInfo);
    }

    public synchronized User add(String account, String password, String phone) {
        User u = new User();
        u.id = 10000 + all.size() + 1;
        u.account = account;
        u.password = password;
        u.phone = phone;
        u.name = account.isEmpty() ? "用户" + phone.substring(phone.length() - 4) : account;
        u.linked = server.linked;
        all.add(u);
        return u;
    }

    public synchronized User byAccount(String account) {
        for (User u : all) {
            if (!account.isEmpty() && (account.equals(u.account) || account.equals(u.phone))) return u;
        }
        return null;
    }

    public synchronized User byId(int id) {
        for (User u : all) if (u.id == id) return u;
        return null;
    }

    public User byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** A signed-in reply for u with a new token; a banned account gets 403. */
    private Object session(User u) {
        if (u.banned) return enc(fail(403, "您的账号已被禁止登录，如有疑问请联系客服。"));
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return enc(ok(map("token", token, "info", u.info())));
    }

    private Object reg(Req req) {
        String account = req.get("account").trim(), password = req.get("password");
        if (account.isEmpty() || password.isEmpty()) return enc(fail(201, "账号和密码不能为空"));
        synchronized (this) {
            if (byAccount(account) != null) return enc(fail(201, "账号已存在"));
            User u = add(account, password, "");
            User inviter = byId(req.getInt("inv", 0));
            if (inviter != null) {
                u.invitedBy = inviter.id;
                inviter.invited++;
            }
            return session(u);
        }
    }

    private Object logon(Req req) {
        User u = byAccount(req.get("account").trim());
        if (u == null || !u.password.equals(req.get("password"))) return enc(fail(201, "账号或密码错误"));
        return session(u);
    }

    private Object sendCode(Req req) {
        String phone = req.get("phone");
        if (!phone.matches("1\\d{10}")) return enc(fail(201, "手机号格式错误"));
        if (!req.signed("phone=", phone)) return enc(fail(201, "签名错误"));
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        server.log("sms " + phone + " code " + code);
        return enc(ok("验证码已发送"));
    }

    private Object smsLogin(Req req) {
        String phone = req.get("phone");
        String code = smsCodes.get(phone);
        if (code == null || !code.equals(req.get("code"))) return enc(fail(201, "验证码错误"));
        smsCodes.remove(phone);
        return session(byPhoneOrNew(phone));
    }

    /** Stand-in for the carrier's one-tap login: the number that the phone reports signs in. */
    private Object quickLogin(Req req) {
        String phone = req.get("phone");
        if (!"quick_login".equals(req.get("action")) || !phone.matches("1\\d{10}")) {
            return enc(fail(201, "手机号格式错误"));
        }
        return session(byPhoneOrNew(phone));
    }

    private synchronized User byPhoneOrNew(String phone) {
        User u = byAccount(phone);
        if (u != null) return u;
        u = add("", "123456", phone);
        u.isDefaultPass = 1;
        return u;
    }

    private Object userInfo(Req req) {
        User u = req.user();
        if (u == null) return fail(401, "请先登录");
        if (!req.signed("token=", req.get("token"))) return fail(201, "签名错误");
        Map<String, Object> info = u.info();
        info.put("tasks", Points.today(u));
        return ok(info);
    }
}
