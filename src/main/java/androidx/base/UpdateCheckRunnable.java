package androidx.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.InitBean;
import com.jalrezo.llq.osc.ui.activity.MainTabActivity;
import com.jalrezo.llq.osc.ui.activity.MobileSettingActivity;

/** Compares the config's app_bb with this version; a newer one is offered for download. */
public class UpdateCheckRunnable implements Runnable {
    public final MobileSettingActivity activity;

    public UpdateCheckRunnable(MobileSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isFinishing()) return;
        InitBean initBean = UserService.getInitBean("");
        String latest = initBean != null && initBean.msg != null ? initBean.msg.appBb : null;
        if (!ApiUtils.isNotEmpty(latest) || MainTabActivity.compareVersions(latest.toLowerCase(), ApiUtils.getVersionName(activity).toLowerCase()) <= 0) {
            Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = initBean.msg.appNurl;
        String notes = ApiUtils.isNotEmpty(initBean.msg.appNshow) ? initBean.msg.appNshow.replace(";", "\n").trim() : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + latest)
                .setMessage(notes.isEmpty() ? "有新版本可用，建议立即更新" : notes)
                .setNegativeButton("取消", null);
        if (ApiUtils.isNotEmpty(url)) {
            builder.setPositiveButton("立即更新", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        builder.show();
    }
}
