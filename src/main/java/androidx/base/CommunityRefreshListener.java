package androidx.base;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** The community list's pull to refresh: reloads from page 1. */
public class CommunityRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final CommunityActivity activity;

    public CommunityRefreshListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.page = 1;
        activity.hasMore = true;
        activity.loadPosts(true);
    }
}
