package androidx.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.jalrezo.llq.osc.ui.activity.DeviceControlActivity;
import com.jalrezo.llq.osc.ui.activity.FullscreenStreamActivity;
import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;

import java.util.ArrayList;
import java.util.List;

/** The box app's device management: picks one of the online boxes to control or to watch. */
public class DeviceControlDialog {
    public final MobileHomeActivity activity;

    public DeviceControlDialog(MobileHomeActivity activity) {
        this.activity = activity;
    }

    public void show() {
        List<MobileHomeActivity.LinkedAccount> boxes = new ArrayList<>();
        for (MobileHomeActivity.LinkedAccount account : activity.accounts) {
            if (account.appId == 10001 && account.isOnline) boxes.add(account);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("设备管理");
        if (boxes.isEmpty()) {
            builder.setMessage("暂无在线设备").setPositiveButton("确定", null).show();
            return;
        }
        String[] names = new String[boxes.size()];
        for (int i = 0; i < names.length; i++) names[i] = boxes.get(i).name + " (" + boxes.get(i).deviceIp + ")";
        int[] checked = {0};
        builder.setSingleChoiceItems(names, 0, (dialog, which) -> checked[0] = which)
                .setPositiveButton("设备控制", (dialog, which) -> {
                    MobileHomeActivity.LinkedAccount box = boxes.get(checked[0]);
                    open(activity, DeviceControlActivity.class, box.deviceIp, box.name);
                })
                .setNeutralButton("远程画面", (dialog, which) -> {
                    MobileHomeActivity.LinkedAccount box = boxes.get(checked[0]);
                    open(activity, FullscreenStreamActivity.class, box.deviceIp, box.name);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** Opens a device screen for the box at deviceIp. */
    public static void open(Activity from, Class<?> screen, String deviceIp, String deviceName) {
        Intent intent = new Intent(from, screen);
        intent.putExtra("device_ip", deviceIp);
        intent.putExtra("device_name", deviceName);
        from.startActivity(intent);
    }
}
