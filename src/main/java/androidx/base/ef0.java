package androidx.base;

import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.orhanobut.hawk.Hawk;

/** The stored server data: b the app config, e the signed-in user (i saves it, null signs out). */
public class ef0 {
    public static InitBean b(String key) {
        return Hawk.get("init_bean" + key, null);
    }

    public static void h(InitBean initBean) {
        Hawk.put("init_bean", initBean);
    }

    public static ReUserBean e(String key) {
        return Hawk.get("user_bean" + key, null);
    }

    public static void i(ReUserBean user) {
        if (user == null) Hawk.delete("user_bean");
        else Hawk.put("user_bean", user);
    }
}
