/*
 * On a swipe, it resets paging to page 1 with hasMore set, then reloads in refresh mode so the
 * list starts over.
 */
package androidx.base;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;

/** Pull to refresh on the history screen: reloads from the first page. */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final PointsHistoryActivity activity;

    public RefreshListener(PointsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.page = 1;
        // hasMore is reset so that a list which had reached its end can page again.
        activity.hasMore = true;
        activity.loadData(true);
    }
}
