/*
 * Shows and sells VIP membership for the logged-in user. The cached user's vip expiry shows at
 * once, then a fresh user_info reply replaces it and is saved back to the cache. Buying posts
 * vip_order for the chosen number of days and keeps the returned order id. Checking payment asks
 * vip_pay_res about that id and, once it is paid, saves and shows the new expiry. Every request
 * ends in a Reply, which decrypts the body and hands code-200 replies to an Ok handler.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.CryptoUtils;
import androidx.base.ApiUtils;
import androidx.base.UserService;
import androidx.base.SignHelper;
import androidx.base.StringCallback;
import androidx.base.ApiRequest;
import androidx.base.ApiResponse;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.ReUserBean;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The member page: the user's VIP state, and buying VIP days as an order that is then paid. */
public class VipActivity extends AppCompatActivity {

    public TextView statusText;
    public TextView orderText;
    public RadioGroup planGroup;
    public Button buyButton;
    public Button checkPayButton;
    /**
     * The logged-in user's token, sent with every request.
     */
    public String token = "";
    /**
     * The order awaiting payment; it is null when there is none, which makes checkPay do nothing.
     */
    public String pendingOrderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_vip);

        ReUserBean user = UserService.getUser("");
        // Without a cached token, the page closes before any view is set up, so no request is ever
        // sent.
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        token = user.msg.token;

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        statusText = findViewById(R.id.tvVipStatus);
        orderText = findViewById(R.id.tvOrder);
        planGroup = findViewById(R.id.rgPlan);
        buyButton = findViewById(R.id.btnBuy);
        checkPayButton = findViewById(R.id.btnCheckPay);
        buyButton.setOnClickListener(v -> buy());
        checkPayButton.setOnClickListener(v -> checkPay());

        // The cached value shows first; a missing vip counts as 0, which shows no membership.
        showState(user.msg.info != null && user.msg.info.vip != null ? user.msg.info.vip : 0);
        post("user_info", null, json -> {
            int vip = json.getJSONObject("msg").optInt("vip");
            saveVip(vip);
            showState(vip);
        });
    }

    /** Shows the expiry date while vip (epoch seconds) lies ahead, else the not-a-member text. */
    public final void showState(long vip) {
        if (vip > System.currentTimeMillis() / 1000) {
            // vip is already a long parameter, so the multiplication from seconds to milliseconds
            // is done in long and cannot overflow int.
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(vip * 1000));
            statusText.setText("VIP会员 有效期至 " + date);
        } else {
            statusText.setText("未开通VIP");
        }
    }

    private void buy() {
        int checked = planGroup.getCheckedRadioButtonId();
        // Any other choice, including none checked, buys 30 days.
        int days = checked == R.id.rbYear ? 365 : checked == R.id.rbQuarter ? 90 : 30;
        // Disabled until a reply comes, so one tap makes one order. Reply re-enables it on success
        // or error.
        buyButton.setEnabled(false);
        post("vip_order", new String[]{"days", String.valueOf(days)}, json -> {
            buyButton.setEnabled(true);
            JSONObject order = json.getJSONObject("msg");
            pendingOrderId = order.getString("oid");
            orderText.setText("订单号：" + pendingOrderId + "\n" + order.optInt("days") + "天会员 ¥"
                    + order.optString("price") + "\n状态：待支付");
            checkPayButton.setVisibility(View.VISIBLE);
        });
    }

    private void checkPay() {
        if (pendingOrderId == null) return;
        // Captured so the request asks about the order that was current at the tap.
        String oid = pendingOrderId;
        // Signed over the order id rather than the token, unlike post.
        new ApiRequest<String>(ApiUtils.buildUrl("vip_pay_res"))
                .params("token", token)
                .params("oid", oid)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("oid=", oid))
                .execute(new Reply(json -> {
                    JSONObject msg = json.getJSONObject("msg");
                    if (!msg.optBoolean("paid")) {
                        // An unpaid order stays pending; only its status text changes to not paid,
                        // so another check is still possible.
                        orderText.setText(orderText.getText().toString().replace("待支付", "未支付"));
                        Toast.makeText(this, "订单未支付", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pendingOrderId = null;
                    checkPayButton.setVisibility(View.GONE);
                    orderText.setText("");
                    saveVip(msg.optInt("vip"));
                    showState(msg.optInt("vip"));
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
                }));
    }

    private void saveVip(int vip) {
        ReUserBean user = UserService.getUser("");
        // Without cached user info there is nothing to update, and nothing is saved.
        if (user == null || user.msg == null || user.msg.info == null) return;
        user.msg.info.vip = vip;
        UserService.saveUser(user);
    }

    /** Posts act with the signed token and extra key/value params; a 200 reply goes to onOk. */
    private void post(String act, String[] extra, Ok onOk) {
        ApiRequest<String> request = new ApiRequest<String>(ApiUtils.buildUrl(act))
                .params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token));
        // extra is a flat list of key and value pairs, so its length must be even; null adds none.
        for (int i = 0; extra != null && i < extra.length; i += 2) request.params(extra[i], extra[i + 1]);
        request.execute(new Reply(onOk));
    }

    public interface Ok {
        /**
         * May throw, so handlers read fields with getJSONObject freely; Reply turns any exception
         * into a parse-failure toast.
         */
        void run(JSONObject json) throws Exception;
    }

    /** Reads a reply through CryptoUtils: code 200 goes to onOk, anything else shows the server's message. */
    public class Reply extends StringCallback {
        public final Ok onOk;

        public Reply(Ok onOk) {
            this.onOk = onOk;
        }

        @Override
        public void onSuccess(ApiResponse<String> response) {
            // Every reply re-enables buying, including those for user_info and payment checks.
            buyButton.setEnabled(true);
            try {
                JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                if (json.optInt("code") == 200) onOk.run(json);
                else Toast.makeText(VipActivity.this, json.optString("msg", "请求失败"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(VipActivity.this, "数据解析失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onError(ApiResponse<String> response) {
            buyButton.setEnabled(true);
            Toast.makeText(VipActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }
}
