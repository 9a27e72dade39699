/*
 * Requests the next page of the grid when BRVAH reaches its load-more row.
 */
package androidx.base;

import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;

/** At the grid's end: asks the source for the next page (currentPage), whose reply GridPageObserver takes. */
public class GridLoadMoreListener implements OnLoadMoreListener {
    private final GridFragment fragment;

    public GridLoadMoreListener(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadMore() {
        // Set before the request. GridPageObserver clears it when any reply arrives, even a failed
        // one.
        fragment.loadInProgress = true;
        fragment.viewModel.getList(fragment.sortInfo, fragment.currentPage);
    }
}
