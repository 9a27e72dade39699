/*
 * Reads the decrypted pay_res reply on the device market screen. A code other than 200 shows the
 * server's message, and a status other than "paid" reports the order as unpaid. Only a paid order
 * shows the purchase success, then refreshes the user info and reloads the goods. Parse errors and
 * network failures share one failure toast.
 */
package androidx.base;

import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

import org.json.JSONObject;

/** The pay_res reply for the order the user came back from: success and the new balance, or unpaid. */
public class PayResultCallback extends StringCallback {
    public final DeviceMarketActivity activity;
    public final ReUserBean userBean;

    public PayResultCallback(DeviceMarketActivity activity, ReUserBean userBean) {
        this.activity = activity;
        this.userBean = userBean;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            if (json.optInt("code") != 200) {
                Toast.makeText(activity, json.optString("msg", "查询支付结果失败"), Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject msg = json.getJSONObject("msg");
            // The match on "paid" is exact; a missing status reads as an empty string and counts
            // as unpaid.
            if (!"paid".equals(msg.optString("status"))) {
                Toast.makeText(activity, "订单未支付", Toast.LENGTH_SHORT).show();
                return;
            }
            // oid and message come from the reply; message falls back to a default text, and
            // is_physical is false when it is absent.
            DeviceMarketActivity.showPurchaseSuccess(activity, msg.optString("oid"), msg.optString("message", "支付成功"),
                    msg.optBoolean("is_physical"));
            // After the success notice, the user info is refreshed with the same token and then
            // the goods list is reloaded.
            DeviceMarketActivity.fetchUserInfo(activity, userBean.msg.token);
            activity.loadGoods();
        } catch (Exception e) {
            Toast.makeText(activity, "查询支付结果失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onError(ApiResponse<String> response) {
        Toast.makeText(activity, "查询支付结果失败", Toast.LENGTH_SHORT).show();
    }
}
