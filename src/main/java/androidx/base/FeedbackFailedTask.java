package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyFeedbackActivity;

/** A failed feedback load: ends the loading state and says so. */
public class FeedbackFailedTask implements Runnable {
    public final MyFeedbackActivity activity;

    public FeedbackFailedTask(MyFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.GONE);
        activity.swipeRefresh.setRefreshing(false);
        MyFeedbackActivity.showEmptyMessage(activity, "加载失败，请检查网络");
    }
}
