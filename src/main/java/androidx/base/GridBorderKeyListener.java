package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.HomeActivity;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;

/** D-pad up from the grid's top row goes to the home's category bar. */
public class GridBorderKeyListener implements com.owen.tvrecyclerview.widget.TvRecyclerView.OnInBorderKeyEventListener {
    private final GridFragment fragment;

    public GridBorderKeyListener(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onInBorderKeyEvent(int direction, View focused) {
        if (direction == View.FOCUS_UP && fragment.getActivity() instanceof HomeActivity) {
            return ((HomeActivity) fragment.getActivity()).focusSort();
        }
        return false;
    }
}
