/*
 * Shows a list of strings to choose from and colours the chosen row. selectedPosition is set by
 * the caller and is the only row drawn in the primary colour; every other row is white.
 */
package com.jalrezo.llq.osc.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.base.ViewInflater;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;

import java.util.List;

/** A list to pick one item from; the picked row is marked and told to the listener. */
public class SelectDialogAdapter extends RecyclerView.Adapter<SelectDialogAdapter.Holder> {
    public interface SelectDialogInterface {
        void onItemSelected(Object item, int position);
    }

    public final List<String> items;
    /**
     * A position that matches no row, such as -1, leaves every row white.
     */
    public int selectedPosition;
    public final SelectDialogInterface listener;

    public SelectDialogAdapter(List<String> items, int selectedPosition, SelectDialogInterface listener) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(ViewInflater.inflate(parent, R.layout.item_dialog_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TextView name = holder.itemView.findViewById(R.id.tvName);
        name.setText(items.get(position));
        // Colour is set on every bind, both ways, so a recycled row does not keep an old
        // highlight.
        name.setTextColor(ContextCompat.getColor(name.getContext(),
                position == selectedPosition ? R.color.mobile_primary : R.color.white));
        // A new listener is made on each bind, carrying this adapter, the row's position and its
        // text.
        holder.itemView.setOnClickListener(new SelectItemClickListener(this, position, items.get(position)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
