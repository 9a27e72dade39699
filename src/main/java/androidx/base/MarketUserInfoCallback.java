/*
 * Merges a decrypted get_info reply into the stored user. Only msg.info is replaced; the rest of
 * the stored record, token included, is kept and saved back before DeviceMarketActivity redraws
 * its balance.
 */
package androidx.base;

import com.google.gson.Gson;
import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

import org.json.JSONObject;

/** The get_info reply: stores the user's new info and redraws the market's balance card. */
public class MarketUserInfoCallback extends StringCallback {
    public final DeviceMarketActivity activity;

    public MarketUserInfoCallback(DeviceMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            ReUserBean user = UserService.getUser("");
            // A code other than 200, or no stored user or msg, leaves both the store and the
            // screen as they are.
            if (json.optInt("code") != 200 || user == null || user.msg == null) return;
            user.msg.info = new Gson().fromJson(json.getJSONObject("msg").toString(), ReUserBean.MsgDTO.InfoDTO.class);
            UserService.saveUser(user);
            activity.refreshBalance();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(ApiResponse<String> response) {
    }
}
