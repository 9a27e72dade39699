// Part of the stand-in server: the signed-in user's profile (nickname, signature, password, avatar
// upload) and binding a phone (with the SMS code from send_code) or an email.
package stubserver;

import static stubserver.StubServer.enc;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

public class Profile {
    private final StubServer server;

    Profile(StubServer server) {
        this.server = server;
        server.acts.put("edit_name", this::editName);
        server.acts.put("edit_sign", this::editSign);
        server.acts.put("edit_pass", this::editPass);
        server.acts.put("upload_pic", this::uploadPic);
        server.acts.put("bind_phone", this::bindPhone);
        server.acts.put("bind_email", this::bindEmail);
    }

    /** The refusal of a request without a signed-in user's signed token, or null. */
    static Object refusal(Req req) {
        if (req.user() == null) return enc(fail(401, "请先登录"));
        if (!req.signed("token=", req.get("token"))) return enc(fail(201, "签名错误"));
        return null;
    }

    private Object editName(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        String name = req.get("name").trim();
        if (name.isEmpty()) return enc(fail(201, "昵称不能为空"));
        if (name.length() > 20) return enc(fail(201, "昵称不能超过20个字"));
        u.name = name;
        return enc(ok(u.info()));
    }

    private Object editSign(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        String sign = req.get("content").trim();
        if (sign.length() > 50) return enc(fail(201, "签名不能超过50个字"));
        u.sign = sign;
        return enc(ok(u.info()));
    }

    private Object editPass(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        String password = req.get("password");
        if (!u.password.equals(req.get("old_password"))) return enc(fail(201, "原密码错误"));
        if (password.isEmpty()) return enc(fail(201, "新密码不能为空"));
        u.password = password;
        u.isDefaultPass = 0;
        return enc(ok("密码修改成功"));
    }

    private Object uploadPic(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        byte[] data = req.files.get("file");
        if (data == null || data.length == 0) return enc(fail(201, "请选择图片"));
        String name = req.fileNames.get("file");
        String ext = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        String path = "/upload/avatar/" + u.id + "_" + System.nanoTime() + ext;
        server.files.put(path, data);
        u.pic = path;
        return enc(ok(map("pic", path)));
    }

    private Object bindPhone(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        String phone = req.get("phone");
        String code = server.users.smsCodes.get(phone);
        if (code == null || !code.equals(req.get("code"))) return enc(fail(201, "验证码错误"));
        Users.User holder = server.users.byAccount(phone);
        if (holder != null && holder != u) return enc(fail(201, "该手机号已被其他账号绑定"));
        server.users.smsCodes.remove(phone);
        u.phone = phone;
        return enc(ok(u.info()));
    }

    private Object bindEmail(Req req) {
        Object refused = refusal(req);
        if (refused != null) return refused;
        Users.User u = req.user();
        String email = req.get("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return enc(fail(201, "邮箱格式错误"));
        synchronized (server.users) {
            for (Users.User other : server.users.all) {
                if (other != u && email.equalsIgnoreCase(other.email)) return enc(fail(201, "该邮箱已被其他账号绑定"));
            }
        }
        u.email = email;
        return enc(ok(u.info()));
    }
}
