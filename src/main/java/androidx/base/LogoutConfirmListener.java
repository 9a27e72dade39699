/*
 * Signs out by saving a null user, confirms with a toast and finishes MobileSettingActivity.
 */
package androidx.base;

import android.content.DialogInterface;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Signs out: clears the stored user and closes the settings screen. */
public class LogoutConfirmListener implements DialogInterface.OnClickListener {
    public final MobileSettingActivity activity;

    public LogoutConfirmListener(MobileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UserService.saveUser(null);
        Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show();
        activity.finish();
    }
}
