/*
 * Runs the fragment's loadGridData when the user taps a LoadSir state screen that lets reloads
 * through, such as the empty screen.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.fragment.GridFragment;
import com.kingja.loadsir.callback.Callback;

/** A tap on the grid's state screen loads the category again. */
public class GridReloadListener implements Callback.OnReloadListener {
    private final GridFragment fragment;

    public GridReloadListener(GridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReload(View v) {
        fragment.loadGridData();
    }
}
