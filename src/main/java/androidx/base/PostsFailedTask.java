/*
 * Runs after a failed my-posts load to clear the loading flag, the refresh spinner and the loading
 * view.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.MyPostsActivity;

/** A failed "my posts" load: ends the loading state; a failed refresh says so. */
public class PostsFailedTask implements Runnable {
    public final MyPostsActivity activity;
    public final boolean isRefresh;

    public PostsFailedTask(MyPostsActivity activity, boolean isRefresh) {
        this.activity = activity;
        this.isRefresh = isRefresh;
    }

    @Override
    public void run() {
        // The flag is cleared first, so the activity is no longer marked as loading.
        activity.loading = false;
        activity.swipeRefresh.setRefreshing(false);
        activity.loadingView.setVisibility(View.GONE);
        // Only a refresh shows the failure text in the empty view; any other load just ends the
        // loading state.
        if (isRefresh) MyPostsActivity.showEmptyMessage(activity, "加载失败，请检查网络");
    }
}
