/*
 * Scales grid cells as D-pad focus moves through a TvRecyclerView: the cell losing focus shrinks
 * back and the cell gaining it grows. Clicks are left to the adapter.
 */
package androidx.base;

import android.view.View;
import android.view.animation.BounceInterpolator;

import com.jalrezo.llq.osc.ui.fragment.GridFragment;
import com.owen.tvrecyclerview.widget.TvRecyclerView;

/** D-pad focus in the video grid: the item leaving goes back to 1.0, the focused one grows to 1.1 (250 ms bounce). */
public class GridItemFocusListener implements TvRecyclerView.OnItemListener {
    private final GridFragment fragment;

    public GridItemFocusListener(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
        scale(itemView, 1.0f);
    }

    @Override
    public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
        scale(itemView, 1.1f);
    }

    @Override
    public void onItemClick(TvRecyclerView parent, View itemView, int position) {
        // a click on an item goes to the adapter's listener (GridItemClickListener)
    }

    /**
     * Both directions use the view's one ViewPropertyAnimator, so a quick move away and back
     * retargets the same cell from whatever scale it has reached.
     */
    private static void scale(View itemView, float to) {
        itemView.animate().scaleX(to).scaleY(to).setInterpolator(new BounceInterpolator()).setDuration(250).start();
    }
}
