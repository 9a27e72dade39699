package androidx.base;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

import org.json.JSONObject;

/**
 * The get_info reply on the task tab: the points, the phone and today's task counts; the stored
 * user takes the new points, phone and balance. A phone bound since the bind task was listed
 * claims that task's points.
 */
public class TaskUserInfoTask implements Runnable {
    public final TaskFragment fragment;
    public final ApiResponse<?> response;

    public TaskUserInfoTask(TaskFragment fragment, ApiResponse<?> response) {
        this.fragment = fragment;
        this.response = response;
    }

    @Override
    public void run() {
        TaskFragment f = fragment;
        if (f.swipeRefresh != null) f.swipeRefresh.setRefreshing(false);
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt((String) response.body));
            if (json.optInt("code") == 200) {
                JSONObject msg = json.getJSONObject("msg");
                f.points = msg.optInt("fen");
                f.userId = msg.optInt("id", f.userId);
                if (f.pointsText != null) f.pointsText.setText(String.valueOf(f.points));
                String phone = msg.optString("phone");
                f.phoneBound = ApiUtils.isNotEmpty(phone) && !phone.equals("0");
                JSONObject tasks = msg.optJSONObject("tasks");
                if (tasks != null) {
                    f.signedToday = tasks.optInt("sign") > 0;
                    f.sharedToday = tasks.optInt("share") > 0;
                    f.adsWatchedToday = tasks.optInt("watch_ad");
                }
                f.lastUpdateTime = System.currentTimeMillis();
                ReUserBean user = UserService.getUser("");
                if (user != null && user.msg != null && user.msg.info != null) {
                    user.msg.info.fen = f.points;
                    user.msg.info.phone = phone;
                    user.msg.info.money = msg.optString("money", user.msg.info.money);
                    UserService.saveUser(user);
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
