/*
 * Takes each page the SourceViewModel publishes and routes it to the grid, the LoadSir state
 * screen and the load-more module. It also advances currentPage, which GridLoadMoreListener uses
 * for its next request.
 */
package androidx.base;

import androidx.lifecycle.Observer;

import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;

/**
 * A page of the category arrives: the first fills the grid (or shows the empty screen when it has
 * nothing or failed), later ones are added; the next page to ask for is currentPage, and the
 * load-more row ends after the last page.
 */
public class GridPageObserver implements Observer<SourceViewModel.Page> {
    private final GridFragment fragment;

    public GridPageObserver(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(SourceViewModel.Page page) {
        GridFragment f = fragment;
        BaseLoadMoreModule loadMore = f.gridAdapter.getLoadMoreModule();
        f.loadInProgress = false;
        // Whether this reply answers the first request is judged from currentPage before it is
        // advanced.
        boolean first = f.currentPage == 1;
        if (page != null && !page.list.isEmpty()) {
            if (first) {
                f.loadService.showSuccess();
                f.gridAdapter.setList(page.list);
            } else {
                f.gridAdapter.addData(page.list);
            }
            // For example, page 2 of pageCount 3 sets currentPage to 3 and completes; page 3 of 3
            // sets it to 4 and ends the list.
            f.currentPage = page.page + 1;
            if (page.page >= page.pageCount) loadMore.loadMoreEnd();
            else loadMore.loadMoreComplete();
        } else if (first) {
            f.loadService.showCallback(EmptyCallback.class);
        } else if (page == null) {
            loadMore.loadMoreFail();
        } else {
            loadMore.loadMoreEnd();
        }
    }
}
