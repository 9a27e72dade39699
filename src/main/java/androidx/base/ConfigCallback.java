package androidx.base;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** Stores the app's config from the server, which the screens read through ef0.b. */
public class ConfigCallback extends t41 {
    public final PhoneLoginActivity activity;

    public ConfigCallback(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    /** For the start, which has no sign-in screen. */
    public ConfigCallback() {
        this(null);
    }

    @Override
    public void a(yv0<String> response) {
        try {
            InitBean initBean = new Gson().fromJson(b8.a(response.a), InitBean.class);
            if (initBean != null && initBean.code != null && initBean.code == 200) ef0.h(initBean);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(yv0<String> response) {
    }
}
