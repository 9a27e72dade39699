package androidx.base;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** Loads the community list's next page when its last card comes into view. */
public class CommunityScrollListener extends RecyclerView.OnScrollListener {
    public final CommunityActivity activity;

    public CommunityScrollListener(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (manager == null) return;
        int last = manager.findLastVisibleItemPosition();
        if (last >= 0 && last >= manager.getItemCount() - 1 && activity.hasMore && !activity.loading) {
            activity.loadPosts(false);
        }
    }
}
