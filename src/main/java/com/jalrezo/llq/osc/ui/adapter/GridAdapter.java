/*
 * Shows one category's videos as grid cells of picture, name and note. The load-more module lets
 * the list call for the next page when it scrolls to its end.
 */
package com.jalrezo.llq.osc.ui.adapter;

import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.VideoBean;

/** The videos of one category: picture, name and note; it loads more at its end. */
public class GridAdapter extends BaseQuickAdapter<VideoBean, BaseViewHolder> implements LoadMoreModule {
    public GridAdapter() {
        // Uses the same cell layout as CollectAdapter.
        super(R.layout.item_grid);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, VideoBean item) {
        holder.setText(R.id.tvName, item.name);
        holder.setText(R.id.tvNote, item.note);
        // Glide is tied to the cell's view, so a recycled cell gets the new item's picture.
        Glide.with(holder.itemView).load(item.pic).into((ImageView) holder.getView(R.id.ivThumb));
    }
}
