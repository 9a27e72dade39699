// Stand-in for TvRecyclerView (com.owen.tvrecyclerview), which no registry serves: only the members the app calls.
package com.owen.tvrecyclerview.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** A vertical grid of spanCount columns. */
public class V7GridLayoutManager extends GridLayoutManager {
    public V7GridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
