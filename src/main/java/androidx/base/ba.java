/*
 * Dispatches one click by the kind the constructor set, casting target back to that screen's
 * activity. Kind 2 is the longest path. It checks for a stored token, posts points_detail with it,
 * decrypts the reply, turns each row of msg.list into a PointsDetailItem and shows the items in a
 * dialog. A server error code, a parse failure or a network error each ends in a toast instead.
 */
package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.BindPhoneActivity;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.MobileAboutActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A click, by constructor: 0 closes the about page, 1 sends the SMS code on the bind-phone page, 2 lists
 * the chat room user's points movements.
 */
public class ba implements View.OnClickListener {
    /**
     * Set only by the constructors, to 0, 1 or 2; it decides how target is cast in onClick.
     */
    public final int kind;
    public final Object target;

    public ba(MobileAboutActivity activity) {
        this.kind = 0;
        this.target = activity;
    }

    public ba(BindPhoneActivity activity) {
        this.kind = 1;
        this.target = activity;
    }

    public ba(ChatRoomActivity activity) {
        this.kind = 2;
        this.target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((MobileAboutActivity) target).finish();
                break;
            case 1:
                sendCode((BindPhoneActivity) target);
                break;
            case 2:
                pointsDetail((ChatRoomActivity) target);
                break;
        }
    }

    private static void sendCode(BindPhoneActivity activity) {
        // The lambda is handed to SendCodeClickListener.send. When it runs, it marks the code as
        // sent and keeps the timer countDown returns in place of the one passed in.
        SendCodeClickListener.send(activity, activity.phoneInput, activity.sendCodeButton, () -> {
            activity.codeSent = true;
            activity.countDownTimer = SendCodeClickListener.countDown(activity.sendCodeButton, activity.countDownTimer);
        });
    }

    private static void pointsDetail(ChatRoomActivity activity) {
        ReUserBean user = UserService.getUser("");
        // A missing user, msg or token stops here with a sign-in toast, and no request is made.
        if (user == null || user.msg == null || !ApiUtils.isNotEmpty(user.msg.token)) {
            Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new ApiRequest<String>(ApiUtils.buildUrl("points_detail"))
                .params("token", user.msg.token)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(ApiResponse<String> response) {
                        try {
                            // Replies arrive encrypted. Any decrypt or JSON error, including a
                            // missing msg or list, falls to the catch below.
                            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
                            // A code other than 200 shows the server's msg text, or the fallback
                            // text when msg is absent.
                            if (json.optInt("code") != 200) {
                                Toast.makeText(activity, json.optString("msg", "加载失败"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray list = json.getJSONObject("msg").getJSONArray("list");
                            List<ChatRoomActivity.PointsDetailItem> items = new ArrayList<>();
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject row = list.getJSONObject(i);
                                ChatRoomActivity.PointsDetailItem item = new ChatRoomActivity.PointsDetailItem();
                                // Missing keys do not fail a row: optString gives "" and optInt
                                // gives 0, so a row with only a title still appears with 0 points.
                                item.title = row.optString("title");
                                item.points = row.optInt("points");
                                item.changeType = row.optInt("change_type");
                                item.time = row.optString("time_str");
                                item.remark = row.optString("remark");
                                items.add(item);
                            }
                            // Items keep the order the server sent them in.
                            show(activity, items);
                        } catch (Exception e) {
                            Toast.makeText(activity, "加载失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ApiResponse<String> response) {
                        Toast.makeText(activity, "网络错误", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static void show(ChatRoomActivity activity, List<ChatRoomActivity.PointsDetailItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("积分明细")
                .setPositiveButton("关闭", null);
        // An empty list shows a plain message rather than an empty RecyclerView.
        if (items.isEmpty()) {
            builder.setMessage("暂无积分明细");
        } else {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            // PointsDetailAdapter is an inner class of ChatRoomActivity, so it must be created
            // through the activity instance.
            list.setAdapter(activity.new PointsDetailAdapter(items));
            builder.setView(list);
        }
        builder.show();
    }
}
