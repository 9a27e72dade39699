package androidx.base;

import android.annotation.SuppressLint;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows user_feedback's reply: the list under the current filter and the three counts. */
public class FeedbackLoadedTask implements Runnable {
    public final MyFeedbackActivity activity;
    public final ApiResponse<?> response;

    public FeedbackLoadedTask(MyFeedbackActivity activity, ApiResponse<?> response) {
        this.activity = activity;
        this.response = response;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void run() {
        MyFeedbackActivity a = activity;
        a.loadingView.setVisibility(View.GONE);
        a.swipeRefresh.setRefreshing(false);
        try {
            JSONObject json = new JSONObject((String) response.body());
            if (json.optInt("code") != 1) {
                MyFeedbackActivity.showEmptyMessage(a, json.optString("msg", "加载失败"));
                return;
            }
            JSONObject data = json.getJSONObject("data");
            JSONArray list = data.getJSONArray("list");
            a.feedbacks.clear();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                MyFeedbackActivity.Feedback feedback = new MyFeedbackActivity.Feedback();
                feedback.id = item.optInt("id");
                feedback.type = item.optString("type");
                feedback.content = item.optString("content");
                feedback.time = item.optString("time");
                feedback.replyCount = item.optInt("reply_count");
                feedback.reply = item.optString("reply");
                feedback.replyTime = item.optString("reply_time");
                a.feedbacks.add(feedback);
            }
            a.allCount = data.optInt("all");
            a.unrepliedCount = data.optInt("unreplied");
            a.repliedCount = data.optInt("replied");
            a.updateFilterTags();
            a.adapter.notifyDataSetChanged();
            if (a.feedbacks.isEmpty()) {
                MyFeedbackActivity.showEmptyMessage(a, "暂无反馈");
            } else {
                a.emptyView.setVisibility(View.GONE);
                a.recyclerView.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            MyFeedbackActivity.showEmptyMessage(a, "数据解析错误");
        }
    }
}
