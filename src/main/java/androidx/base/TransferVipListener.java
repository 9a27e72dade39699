package androidx.base;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrezo.llq.osc.ui.activity.MobileHomeActivity;

/** Turns the user's points into VIP days for a linked account, at the server's points per day. */
public class TransferVipListener implements View.OnClickListener {
    public final MobileHomeActivity.LinkedAccountAdapter adapter;
    public final MobileHomeActivity.LinkedAccount account;

    public TransferVipListener(MobileHomeActivity.LinkedAccountAdapter adapter, MobileHomeActivity.LinkedAccount account) {
        this.adapter = adapter;
        this.account = account;
    }

    @Override
    public void onClick(View v) {
        MobileHomeActivity activity = adapter.getActivity();
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("转移天数");
        new AlertDialog.Builder(activity)
                .setTitle("转移VIP给 " + account.name)
                .setMessage("可用积分: " + activity.myPoints + "，每天VIP需要 " + activity.pointsPerDay + " 积分")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> transfer(activity, input.getText().toString().trim()))
                .show();
    }

    private void transfer(MobileHomeActivity activity, String text) {
        int days = text.matches("\\d{1,6}") ? Integer.parseInt(text) : 0;
        if (days <= 0) {
            Toast.makeText(activity, "请输入转移天数", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((long) days * activity.pointsPerDay > activity.myPoints) {
            Toast.makeText(activity, "积分不足", Toast.LENGTH_SHORT).show();
            return;
        }
        ActionClickListener.post(activity, "linked_transfer_vip", account, "days", String.valueOf(days), msg -> {
            account.vipDays = msg.optInt("vip_days", account.vipDays);
            activity.myPoints = msg.optInt("my_fen", activity.myPoints);
            adapter.notifyDataSetChanged();
            Toast.makeText(activity, "转移成功", Toast.LENGTH_SHORT).show();
        });
    }
}
