/*
 * Opens a PlayerDialog for the tapped cell, taking the item from the fragment's gridAdapter at the
 * clicked position. The fragment must still be attached, because requireActivity throws otherwise.
 */
package androidx.base;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.jalrezo.llq.osc.player.PlayerDialog;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;

/** A click on a video of the grid plays it. */
public class GridItemClickListener implements OnItemClickListener {
    private final GridFragment fragment;

    public GridItemClickListener(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        new PlayerDialog(fragment.requireActivity(), fragment.gridAdapter.getItem(position)).show();
    }
}
