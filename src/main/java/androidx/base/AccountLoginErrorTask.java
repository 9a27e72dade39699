/*
 * Runs after a failed sign-in or sign-up request on the phone login screen: it enables the button
 * again, restores the label for the current mode and shows a network error toast.
 */
package androidx.base;

import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

public class AccountLoginErrorTask implements Runnable {
    public final PhoneLoginActivity activity;

    public AccountLoginErrorTask(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loginButton.setEnabled(true);
        activity.loginButton.setText(activity.mode == 2 ? "注册" : "登录");
        Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
    }
}
