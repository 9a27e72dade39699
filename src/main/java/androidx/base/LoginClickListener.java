/*
 * Routes the sign-in button by PhoneLoginActivity's mode. Mode 3 goes to the activity's quickLogin
 * and any unlisted mode to accountLogin. Modes 1 and 2 are handled here: the inputs are checked,
 * then the request goes to sms_login or user_reg. Both of those paths pass through send, which
 * locks the button, adds the device and time fields, and hands the reply to
 * AccountLoginSuccessTask or AccountLoginErrorTask.
 */
package androidx.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

/** The sign-in button: quick login, account login, SMS-code login or registration, by mode. */
public class LoginClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public LoginClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (activity.mode) {
            case 3:
                activity.quickLogin();
                break;
            case 1:
                smsLogin();
                break;
            case 2:
                register();
                break;
            default:
                activity.accountLogin();
        }
    }

    private void smsLogin() {
        String phone = EditTextHelper.getText(activity.phoneInput);
        String code = EditTextHelper.getText(activity.codeInput);
        // The checks run in order and stop at the first empty field with a toast, so nothing is
        // sent.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(activity, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        send(new ApiRequest<String>(ApiUtils.buildUrl("sms_login")).params("phone", phone).params("code", code), "登录中...");
    }

    private void register() {
        String account = EditTextHelper.getText(activity.accountInput);
        String password = EditTextHelper.getText(activity.passwordInput);
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(activity, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty confirmation never matches here, because the password is already known to be
        // non-empty.
        if (!password.equals(EditTextHelper.getText(activity.passwordConfirmInput))) {
            Toast.makeText(activity, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        send(new ApiRequest<String>(ApiUtils.buildUrl("user_reg")).params("account", account).params("password", password)
                .params("inv", activity.getInviteCode()), "注册中...");
    }

    private void send(ApiRequest<String> request, String busyText) {
        // The button stays disabled and shows busyText; nothing in this class enables it again.
        activity.loginButton.setEnabled(false);
        activity.loginButton.setText(busyText);
        request.params("markcode", activity.getAndroidId())
                .params("t", System.currentTimeMillis() / 1000)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        new AccountLoginSuccessTask(activity, response).run();
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        new AccountLoginErrorTask(activity).run();
                    }
                });
    }
}
