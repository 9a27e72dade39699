/*
 * Shrinks the list's layout height to maxHeight when its laid-out height is larger; it never
 * enlarges the list.
 */
package androidx.base;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/** Caps a list's height once it is laid out. */
public class MaxHeightTask implements Runnable {
    public final RecyclerView list;
    public final int maxHeight;

    public MaxHeightTask(RecyclerView list, int maxHeight) {
        this.list = list;
        this.maxHeight = maxHeight;
    }

    @Override
    public void run() {
        // Before layout the height is 0, so a run that early does nothing. For example, a height
        // of 900 against a maxHeight of 600 sets 600.
        if (list.getHeight() > maxHeight) {
            ViewGroup.LayoutParams params = list.getLayoutParams();
            params.height = maxHeight;
            list.setLayoutParams(params);
        }
    }
}
