/*
 * Keeps the app config and the signed-in user in Hawk storage. The getters append their key
 * argument to a fixed prefix, while the savers always write under the bare prefix. A missing entry
 * reads as null.
 */
package androidx.base;

import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.orhanobut.hawk.Hawk;

/** The stored server data: the app config and the signed-in user (saveUser(null) signs out). */
public class UserService {
    public static InitBean getInitBean(String key) {
        return Hawk.get("init_bean" + key, null);
    }

    public static void saveInitBean(InitBean initBean) {
        Hawk.put("init_bean", initBean);
    }

    public static ReUserBean getUser(String key) {
        return Hawk.get("user_bean" + key, null);
    }

    public static void saveUser(ReUserBean user) {
        if (user == null) Hawk.delete("user_bean");
        else Hawk.put("user_bean", user);
    }
}
