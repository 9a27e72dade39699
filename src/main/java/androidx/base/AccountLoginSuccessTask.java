/*
 * Runs on the main thread with a sign-in or sign-up reply for PhoneLoginActivity. The button is
 * restored first, so it is usable again whichever outcome follows. The decrypted JSON's code then
 * chooses between storing the user and closing, showing the banned dialog, or showing a toast.
 */
package androidx.base;

import android.app.Activity;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.json.JSONObject;

/** Reads a sign-in reply: stores the user and closes the screen, or shows why not. */
public class AccountLoginSuccessTask implements Runnable {
    public final PhoneLoginActivity activity;
    public final ApiResponse<String> response;

    public AccountLoginSuccessTask(PhoneLoginActivity activity, ApiResponse<String> response) {
        this.activity = activity;
        this.response = response;
    }

    @Override
    public void run() {
        activity.loginButton.setEnabled(true);
        activity.loginButton.setText(activity.mode == 2 ? "注册" : "登录");
        try {
            // Any decryption or JSON failure lands in the catch and shows a parse-failure toast,
            // including a code-200 reply with no msg object or token.
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            int code = json.optInt("code");
            if (code == 200) {
                JSONObject msg = json.getJSONObject("msg");
                activity.saveLoginUser(msg.getString("token"), msg.optJSONObject("info"));
                Toast.makeText(activity, activity.mode == 2 ? "注册成功" : "登录成功", Toast.LENGTH_SHORT).show();
                // RESULT_OK reaches the screen that started this one, telling it that a user is
                // now stored.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (code == 403) {
                // For 403 the reason comes as a plain msg string, and it goes to the banned dialog
                // instead of a toast.
                activity.showBannedDialog(json.optString("msg"));
            } else {
                Toast.makeText(activity, json.optString("msg", "登录失败"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(activity, "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }
}
