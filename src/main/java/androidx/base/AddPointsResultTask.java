/*
 * Runs on the main thread after TaskFragment's add_points request returns. The progress is
 * dismissed first, and nothing more happens if the fragment has no context. On code 200 it
 * updates, in order, the fragment's balance, the day's task state, the stored user and the task
 * list, and then gives the reward feedback.
 */
package androidx.base;

import android.widget.Toast;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

import org.json.JSONObject;

/**
 * The add_points reply: the new balance, the task marked done, the spoken and played reward
 * feedback; or the server's reason.
 */
public class AddPointsResultTask implements Runnable {
    public final TaskFragment fragment;
    public final ApiResponse<?> response;
    public final int points;
    public final String taskType;

    public AddPointsResultTask(TaskFragment fragment, ApiResponse<?> response, int points, String taskType) {
        this.fragment = fragment;
        this.response = response;
        this.points = points;
        this.taskType = taskType;
    }

    @Override
    public void run() {
        TaskFragment f = fragment;
        TaskFragment.dismissProgress(f);
        if (f.getContext() == null) return;
        try {
            // Any decryption or JSON failure, or a code-200 reply without a msg object, goes to
            // the catch and shows a parse-failure toast.
            JSONObject json = new JSONObject(CryptoUtils.decrypt((String) response.body));
            if (json.optInt("code") != 200) {
                Toast.makeText(f.getContext(), json.optString("msg", "领取失败"), Toast.LENGTH_SHORT).show();
                return;
            }
            // The server's fen is used when present; without it the balance is the old one plus
            // this reward, e.g. 120 + 10 = 130.
            f.points = json.getJSONObject("msg").optInt("fen", f.points + points);
            if (f.pointsText != null) f.pointsText.setText(String.valueOf(f.points));
            // Unknown task types change no state; watch_ad raises a daily count, while the other
            // types set a flag.
            switch (taskType) {
                case "sign":
                    f.signedToday = true;
                    break;
                case "share":
                    f.sharedToday = true;
                    break;
                case "watch_ad":
                    f.adsWatchedToday++;
                    break;
                case "bind_phone":
                    f.phoneBound = true;
                    break;
            }
            // The stored user gets the same balance, so anything that later reads it sees the new
            // value.
            ReUserBean user = UserService.getUser("");
            if (user != null && user.msg != null && user.msg.info != null) {
                user.msg.info.fen = f.points;
                UserService.saveUser(user);
            }
            f.refreshTaskList();
            TaskFragment.announcePoints(f, points);
            if (f.soundPool != null) {
                // SoundPool.play returns 0 when the sound could not start, for example before it
                // has loaded; rewardPending records that case.
                f.rewardPending = f.soundPool.play(f.rewardSoundId, 1f, 1f, 1, 0, 1f) == 0;
            }
            Toast.makeText(f.getContext(), "恭喜获得" + points + "积分", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(f.getContext(), "数据解析失败", Toast.LENGTH_SHORT).show();
        }
    }
}
