/*
 * Paginates PointsHistoryActivity by checking, on every scroll, whether the last adapter row is
 * visible.
 */
package androidx.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;

/** Loads the next page of the history when its last row comes into view. */
public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
    public final PointsHistoryActivity activity;

    public LoadMoreScrollListener(PointsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int count = activity.adapter.getItemCount();
        // onScrolled fires many times per gesture, so isLoading and hasMore are what keep it to
        // one request per page.
        if (lm == null || count == 0 || activity.isLoading || !activity.hasMore) return;
        // For example, with 20 rows, a last visible position of 19 advances page and loads it.
        if (lm.findLastVisibleItemPosition() >= count - 1) {
            activity.page++;
            activity.loadData(false);
        }
    }
}
