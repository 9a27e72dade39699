/*
 * Checks a scanned string and, for a bind code, posts a signed device_bind request carrying the
 * code after the prefix. Every outcome except a 200 reply ends in restartScan, so scanning resumes
 * after a failure. Foreign text, a refused or unreadable reply and a network error each show a
 * toast and rescan. Success shows a toast and finishes the activity.
 */
package androidx.base;

import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.QRScanActivity;

import org.json.JSONObject;

/**
 * Handles a scanned code: a box's bind code ("device_bind:" and the code) links the box to the
 * user's phone and closes the scanner; any other code, or a refused bind, lets scanning go on.
 */
public class ScanResultTask implements Runnable {
    public static final String BIND_PREFIX = "device_bind:";
    public final QRScanActivity activity;
    public final String text;

    public ScanResultTask(QRScanActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // A null result is handled the same way as foreign text.
        if (text == null || !text.startsWith(BIND_PREFIX)) {
            Toast.makeText(activity, "不是设备绑定二维码", Toast.LENGTH_SHORT).show();
            activity.restartScan();
            return;
        }
        ReUserBean user = UserService.getUser("");
        // A missing user or msg sends an empty token rather than failing here.
        String token = user != null && user.msg != null ? user.msg.token : "";
        // The code is whatever follows the prefix, trimmed: "device_bind: AB12 " sends "AB12". t
        // is the current time in seconds.
        new ApiRequest<String>(ApiUtils.buildUrl("device_bind"))
                .params("token", token)
                .params("code", text.substring(BIND_PREFIX.length()).trim())
                .params("t", System.currentTimeMillis() / 1000)
                .params("sign", SignHelper.sign("token=", token))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            if (json.optInt("code") == 200) {
                                Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                                activity.finish();
                                // This return skips the restartScan below, so only a successful
                                // bind leaves scanning stopped.
                                return;
                            }
                            Toast.makeText(activity, json.optString("msg", "绑定失败"), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(activity, "绑定失败", Toast.LENGTH_SHORT).show();
                        }
                        activity.restartScan();
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        Toast.makeText(activity, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show();
                        activity.restartScan();
                    }
                });
    }
}
