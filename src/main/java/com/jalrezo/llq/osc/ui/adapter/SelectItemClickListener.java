/*
 * Click handler for one row of a SelectDialogAdapter list, which moves the adapter's single
 * selection to this row and reports the choice to the adapter's listener.
 */
package com.jalrezo.llq.osc.ui.adapter;

import android.view.View;

public class SelectItemClickListener implements View.OnClickListener {
    public final SelectDialogAdapter adapter;
    public final Object item;
    public final int position;

    public SelectItemClickListener(SelectDialogAdapter adapter, int position, Object item) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (position == adapter.selectedPosition) {
            return;
        }
        // Both the old and the new row are redrawn so the previous highlight clears. A repeated
        // tap on the selected row returns early above and never reaches the listener.
        adapter.notifyItemChanged(adapter.selectedPosition);
        adapter.selectedPosition = position;
        adapter.notifyItemChanged(adapter.selectedPosition);
        adapter.listener.onItemSelected(item, position);
    }
}
