package androidx.base;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** Stores the app's config from the server, which the screens read through UserService.getInitBean. */
public class ConfigCallback extends StringCallback {
    public final PhoneLoginActivity activity;

    public ConfigCallback(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    /** For the start, which has no sign-in screen. */
    public ConfigCallback() {
        this(null);
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            InitBean initBean = new Gson().fromJson(CryptoUtils.decrypt(response.body), InitBean.class);
            if (initBean != null && initBean.code != null && initBean.code == 200) UserService.saveInitBean(initBean);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(ApiResponse<String> response) {
    }
}
