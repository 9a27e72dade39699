/*
 * Shows the saved favourites, each as a cell with picture, name and note. A tapped cell goes to
 * whatever OnItemClickListener is set; the adapter's own onItemClick and deleteCollect are the two
 * actions a listener can call, one rebuilding a VideoBean for PlayerDialog, the other deleting the
 * row from the database and the grid.
 */
package com.jalrezo.llq.osc.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.Collect;
import androidx.base.AppDatabase;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.VideoBean;
import com.jalrezo.llq.osc.player.PlayerDialog;

/** The kept favourites: a click goes to the listener, which plays one (onItemClick) or deletes it (deleteCollect). */
public class CollectAdapter extends BaseQuickAdapter<Collect, BaseViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    /**
     * Null until set, and a tap with no listener does nothing.
     */
    private OnItemClickListener listener;

    public CollectAdapter() {
        super(R.layout.item_grid);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, Collect item) {
        holder.setText(R.id.tvName, item.name);
        holder.setText(R.id.tvNote, item.note);
        Glide.with(holder.itemView).load(item.pic).into((ImageView) holder.getView(R.id.ivThumb));
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens, not at bind time, so it stays right after
            // earlier rows are removed.
            if (listener != null) listener.onItemClick(v, holder.getAdapterPosition());
        });
    }

    /** Plays the favourite again. */
    public void onItemClick(View itemView, int position) {
        // getItemOrNull gives null for a position outside the list, so a stale position does
        // nothing.
        Collect item = getItemOrNull(position);
        if (item == null) return;
        // Only id, name, picture, note and play URL are copied from the favourite to the player.
        VideoBean video = new VideoBean();
        video.id = item.vodId;
        video.name = item.name;
        video.pic = item.pic;
        video.note = item.note;
        video.url = item.url;
        new PlayerDialog(getContext(), video).show();
    }

    /** Removes the favourite from the app database and from the grid. */
    public void deleteCollect(int position) {
        Collect item = getItemOrNull(position);
        if (item == null) return;
        // The database row goes first, then the grid row, so the list never shows an entry that
        // has already left the database.
        AppDatabase.getInstance().collectDao().delete(item);
        removeAt(position);
        Toast.makeText(getContext(), "已删除", Toast.LENGTH_SHORT).show();
    }
}
