/*
 * Lets a logged-in user withdraw part of their balance. onCreate closes the screen with a toast
 * when the stored user has no token; otherwise it shows the stored balance and asks user_info for
 * the current one. submit checks the typed amount against the balance held in money, sends the
 * withdraw request and, on success, shows the balance the server returns. showBalance is the only
 * place money changes after start-up, so each check uses the newest figure.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.base.EditTextHelper;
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

import java.math.BigDecimal;

/** Balance withdrawal to Alipay or WeChat: the amount and account go to the server as a request. */
public class WithdrawActivity extends AppCompatActivity {

    public TextView balanceText;
    public EditText amountInput;
    public EditText accountInput;
    public RadioGroup typeGroup;
    public Button submitButton;
    /**
     * Read once in onCreate; every request sends it and signs it.
     */
    public String token = "";
    /**
     * Kept as text, as shown; submit parses it for each check and strips commas first.
     */
    public String money = "0.00";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_withdraw);

        ReUserBean user = UserService.getUser("");
        // Any missing link (no user, no msg, an empty token) ends the screen before any view is
        // looked up.
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        token = user.msg.token;

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
        balanceText = findViewById(R.id.tvBalance);
        amountInput = findViewById(R.id.etAmount);
        accountInput = findViewById(R.id.etAccount);
        typeGroup = findViewById(R.id.rgType);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(v -> submit());
        // Without a stored money value, the label shows the default "0.00" until user_info
        // answers.
        if (user.msg.info != null && user.msg.info.money != null) money = user.msg.info.money;
        balanceText.setText("¥" + money);
        // The stored balance may be old: the server's copy replaces it when it arrives.
        new ApiRequest<String>(ApiUtils.buildUrl("user_info"))
                .params("token", token)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            // The body is decrypted before parsing. A reply only counts when its
                            // code is 200; anything else, or a parse failure, leaves the stored
                            // balance on screen.
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") == 200) showBalance(json.getJSONObject("msg").getString("money"));
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                    }
                });
    }

    /** Keeps the balance, in the stored user too, and shows it. */
    public final void showBalance(String value) {
        money = value;
        // The user is read again here, so the saved copy carries the new balance.
        ReUserBean user = UserService.getUser("");
        if (user != null && user.msg != null && user.msg.info != null) {
            user.msg.info.money = money;
            UserService.saveUser(user);
        }
        balanceText.setText("¥" + money);
    }

    /**
     * Checks run in a fixed order (amount, balance, account), and the first failure shows its
     * toast and stops.
     */
    private void submit() {
        String amount = EditTextHelper.getText(amountInput);
        String account = EditTextHelper.getText(accountInput);
        BigDecimal value;
        try {
            // Text that is not a number, including an empty field, becomes zero, so it gets the
            // same "enter an amount" toast as zero or a negative value.
            value = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            value = BigDecimal.ZERO;
        }
        if (value.signum() <= 0) {
            Toast.makeText(this, "请输入提现金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // Commas are stripped so a balance such as "1,200.50" parses as 1200.50; an amount of 1300
        // is then larger and is refused.
        if (value.compareTo(new BigDecimal(money.replace(",", ""))) > 0) {
            Toast.makeText(this, "余额不足", Toast.LENGTH_SHORT).show();
            return;
        }
        if (account.isEmpty()) {
            Toast.makeText(this, "请填写收款账号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until a reply arrives, so repeated taps cannot send the request twice. Both
        // callbacks enable it again.
        submitButton.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("withdraw"))
                .params("token", token)
                .params("amount", amount)
                .params("account", account)
                .params("type", typeGroup.getCheckedRadioButtonId() == R.id.rbWechat ? "wechat" : "alipay")
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        // The button is enabled again before the reply is read, so it is usable
                        // after any outcome.
                        submitButton.setEnabled(true);
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") != 200) {
                                // A non-200 reply shows the server's msg text, or the default when
                                // there is none, and leaves the balance and the amount field
                                // untouched.
                                Toast.makeText(WithdrawActivity.this, json.optString("msg", "提现失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // A success reply must carry msg.money; if it is missing, the catch
                            // below reports a failure.
                            showBalance(json.getJSONObject("msg").getString("money"));
                        } catch (Exception e) {
                            Toast.makeText(WithdrawActivity.this, "提现失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The amount is cleared only once the new balance has been shown.
                        amountInput.setText("");
                        Toast.makeText(WithdrawActivity.this, "提现申请已提交", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        submitButton.setEnabled(true);
                        Toast.makeText(WithdrawActivity.this, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
