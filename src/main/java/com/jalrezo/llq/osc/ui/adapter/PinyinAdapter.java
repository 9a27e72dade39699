/*
 * Shows a list of words as cells, one string each, in the item_search_word layout.
 */
package com.jalrezo.llq.osc.ui.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.hzllq.app.R;

/** A grid of words (search history, hot or related words), one text a cell. */
public class PinyinAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public PinyinAdapter() {
        super(R.layout.item_search_word);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        holder.setText(R.id.tvSearchWord, item);
    }
}
