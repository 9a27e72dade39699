/*
 * Handles the confirm button of a purchase dialog: it reads the chosen pay type, closes the dialog
 * and posts a signed goods_buy order with the goods id and quantity. The decrypted reply decides
 * what follows. A paid order shows the success screen, refreshes the user's info and reloads the
 * goods. An unpaid one stores its oid in pendingOrderId and opens PayWebActivity with the reply's
 * pay_url.
 */
package androidx.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;
import com.jalrezo.llq.osc.ui.activity.PayWebActivity;

import org.json.JSONObject;

/**
 * Confirms a purchase: orders the goods paid from the balance, or online. A balance order is done
 * at once; an online order opens its payment page and is checked (pay_res) on return.
 */
public class PurchaseConfirmListener implements View.OnClickListener {
    public final DeviceMarketActivity activity;
    public final RadioGroup payTypeGroup;
    public final DeviceMarketActivity.Goods good;
    /**
     * Only quantity[0] is read, and only when confirm is tapped, so any change to it before then
     * is what gets ordered.
     */
    public final int[] quantity;
    public final AlertDialog dialog;

    public PurchaseConfirmListener(DeviceMarketActivity activity, RadioGroup payTypeGroup, DeviceMarketActivity.Goods good, int[] quantity, AlertDialog dialog) {
        this.activity = activity;
        this.payTypeGroup = payTypeGroup;
        this.good = good;
        this.quantity = quantity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        String token = UserService.getUser("").msg.token;
        // Any checked button other than rbBalance, or no button at all, gives online.
        String payType = payTypeGroup.getCheckedRadioButtonId() == R.id.rbBalance ? "balance" : "online";
        // The dialog closes before the request is sent, so any failure after this point appears
        // only as a toast.
        dialog.dismiss();
        new ApiRequest<String>(ApiUtils.buildUrl("goods_buy"))
                .params("token", token)
                .params("goods_id", good.id)
                .params("num", quantity[0])
                .params("pay_type", payType)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            // Success here is code 200. Any other code shows the server's msg, or
                            // the fallback text when msg is absent.
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "购买失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONObject msg = json.getJSONObject("msg");
                            String orderId = msg.optString("oid");
                            if (msg.optBoolean("paid")) {
                                DeviceMarketActivity.showPurchaseSuccess(activity, orderId, msg.optString("message", "购买成功"), good.isPhysical);
                                DeviceMarketActivity.fetchUserInfo(activity, token);
                                activity.loadGoods();
                                return;
                            }
                            // Stored on the activity before the payment page opens, so the order
                            // id is still at hand for the check on return.
                            activity.pendingOrderId = orderId;
                            activity.startActivity(new Intent(activity, PayWebActivity.class)
                                    .putExtra("payUrl", msg.optString("pay_url")));
                        } catch (Exception e) {
                            // A decrypt failure, unreadable JSON or a missing msg object all end
                            // here with the generic failure toast.
                            Toast.makeText(activity, "购买失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
