package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

import org.json.JSONObject;

/**
 * The get_info reply on the task tab: the points, the phone and today's task counts; the stored
 * user takes the new points, phone and balance. A phone bound since the bind task was listed
 * claims that task's points.
 */
public class yq0 implements Runnable {
    public final TaskFragment fragment;
    public final yv0<?> response;

    public yq0(TaskFragment fragment, yv0<?> response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        TaskFragment f = fragment;
        if (f.swipeRefresh != null) f.swipeRefresh.setRefreshing(false);
        try {
            JSONObject json = new JSONObject(b8.a((String) response.a));
            if (json.optInt("code") == 200) {
                JSONObject msg = json.getJSONObject("msg");
                f.points = msg.optInt("fen");
                f.userId = msg.optInt("id", f.userId);
                if (f.pointsText != null) f.pointsText.setText(String.valueOf(f.points));
                String phone = msg.optString("phone");
                f.phoneBound = d81.a(phone) && !phone.equals("0");
                JSONObject tasks = msg.optJSONObject("tasks");
                if (tasks != null) {
                    f.signedToday = tasks.optInt("sign") > 0;
                    f.sharedToday = tasks.optInt("share") > 0;
                    f.adsWatchedToday = tasks.optInt("watch_ad");
                }
                f.lastUpdateTime = System.currentTimeMillis();
                ReUserBean user = ef0.e("");
                if (user != null && user.msg != null && user.msg.info != null) {
                    user.msg.info.fen = f.points;
                    user.msg.info.phone = phone;
                    user.msg.info.money = msg.optString("money", user.msg.info.money);
                    ef0.i(user);
                }
                for (TaskFragment.TaskItem task : f.taskItems) {
                    if (f.phoneBound && task.taskType.equals("bind_phone")) {
                        f.addPointsToServer(task.taskType, task.points);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        f.refreshTaskList();
    }
}
