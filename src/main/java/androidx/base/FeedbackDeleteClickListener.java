package androidx.base;

import android.app.AlertDialog;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;

/** A feedback row's delete button: after a confirmation, deletes it on the server and reloads. */
public class FeedbackDeleteClickListener implements View.OnClickListener {
    public final MyFeedbackActivity.FeedbackAdapter.FeedbackViewHolder holder;
    public final MyFeedbackActivity.Feedback feedback;

    public FeedbackDeleteClickListener(MyFeedbackActivity.FeedbackAdapter.FeedbackViewHolder holder, MyFeedbackActivity.Feedback feedback) {
        this.holder = holder;
        this.feedback = feedback;
    }

    @Override
    public void onClick(View v) {
        MyFeedbackActivity a = (MyFeedbackActivity) holder.itemView.getContext();
        new AlertDialog.Builder(a)
                .setTitle("删除反馈")
                .setMessage("确定要删除这条反馈吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) ->
                        SubmitFeedbackClickListener.send(a, "delete", "id", String.valueOf(feedback.id)))
                .show();
    }
}
