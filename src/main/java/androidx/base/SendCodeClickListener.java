/*
 * Drives the SMS code button. send checks the number, disables the button and posts a signed
 * send_code request, running onSent only on a 200 reply. The click handler's callback starts
 * countDown and stores the timer on the activity, so the button stays disabled through the
 * countdown. Any failure re-enables the button at once.
 */
package androidx.base;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.PhoneLoginActivity;

import org.json.JSONObject;

/** Asks the server to send an SMS code to the typed number, then counts down before another. */
public class SendCodeClickListener implements View.OnClickListener {
    public final PhoneLoginActivity activity;

    public SendCodeClickListener(PhoneLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The timer is read and replaced on the activity inside the callback, so any earlier
        // countdown is cancelled before the new one starts.
        send(activity, activity.phoneInput, activity.sendCodeButton,
                () -> activity.countDownTimer = countDown(activity.sendCodeButton, activity.countDownTimer));
    }

    /** Asks for a code to the number typed in phoneInput; button stays off until onSent has run or the ask failed. */
    public static void send(Activity activity, EditText phoneInput, TextView button, Runnable onSent) {
        String phone = EditTextHelper.getText(phoneInput);
        // Only 11 digits starting with 1 pass: "12345678901" is sent, while "1234567890" (10
        // digits) only shows a toast.
        if (!phone.matches("1\\d{10}")) {
            Toast.makeText(activity, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // The button is disabled before the request so that repeated taps cannot send twice while
        // it runs.
        button.setEnabled(false);
        new ApiRequest<String>(ApiUtils.buildUrl("send_code"))
                .params("phone", phone)
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("phone=", phone))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") == 200) {
                                Toast.makeText(activity, "验证码已发送", Toast.LENGTH_SHORT).show();
                                // Returns without re-enabling the button; that is left to onSent,
                                // which for the click starts the countdown.
                                onSent.run();
                                return;
                            }
                            Toast.makeText(activity, json.optString("msg", "发送失败"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
                        }
                        button.setEnabled(true);
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        button.setEnabled(true);
                        Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /** Cancels old (if any) and starts the 60 s countdown on button, which turns it back on at the end. */
    public static CountDownTimer countDown(TextView button, CountDownTimer old) {
        if (old != null) old.cancel();
        // Ticks every second for 60 s. The integer division truncates, so 59500 ms left shows
        // "59s".
        return new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                button.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                button.setText("获取验证码");
                // The button is re-enabled only when the full minute runs out; a cancelled timer
                // never reaches onFinish.
                button.setEnabled(true);
            }
        }.start();
    }
}
