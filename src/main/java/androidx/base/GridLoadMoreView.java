/*
 * Gives BRVAH the load-more footer's layout and the child view for each of its four states; the
 * library shows one state at a time.
 */
package androidx.base;

import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.loadmore.BaseLoadMoreView;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hzllq.app.R;

/** The video grid's load-more row: loading, done, no more, failed (tap to retry). */
public class GridLoadMoreView extends BaseLoadMoreView {
    @Override
    public View getRootView(ViewGroup parent) {
        // Built from brvah_quick_view_load_more, so the ids looked up below must exist in that
        // layout.
        return ViewInflater.inflate(parent, R.layout.brvah_quick_view_load_more, parent, false);
    }

    @Override
    public View getLoadingView(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_loading_view);
    }

    @Override
    public View getLoadComplete(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_load_complete_view);
    }

    @Override
    public View getLoadEndView(BaseViewHolder holder) {
        return holder.getView(R.id.load_more_load_end_view);
    }

    @Override
    public View getLoadFailView(BaseViewHolder holder) {
        // Showing this view is what lets a tap on the footer retry the page.
        return holder.getView(R.id.load_more_load_fail_view);
    }
}
