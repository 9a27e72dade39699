/*
 * Stores the selected position as currentTypeIndex whenever the spinner reports a selection,
 * including the initial one Android delivers after layout. Losing the selection leaves the index
 * unchanged.
 */
package androidx.base;

import android.view.View;
import android.widget.AdapterView;

import com.jalrezo.llq.osc.ui.activity.PostCreateActivity;

/** The post editor's category spinner: keeps the chosen index. */
public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final PostCreateActivity activity;

    public SpinnerSelectionListener(PostCreateActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.currentTypeIndex = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
