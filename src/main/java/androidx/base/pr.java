package androidx.base;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

import org.json.JSONObject;

/** The get_info reply: stores the user's new info and redraws the market's balance card. */
public class pr extends t41 {
    public final DeviceMarketActivity activity;

    public pr(DeviceMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(yv0<String> response) {
        try {
            JSONObject json = new JSONObject(b8.a(response.a));
            ReUserBean user = ef0.e("");
            if (json.optInt("code") != 200 || user == null || user.msg == null) return;
            user.msg.info = new Gson().fromJson(json.getJSONObject("msg").toString(), ReUserBean.MsgDTO.InfoDTO.class);
            ef0.i(user);
            activity.refreshBalance();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void b(yv0<String> response) {
    }
}
