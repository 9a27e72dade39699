/*
 * Runs a video search on SourceViewModel for the title passed in the intent and fills a
 * three-column grid of GridAdapter items; tapping an item opens PlayerDialog for it. The
 * listResult observer replaces the whole grid each time, then decides whether the empty text
 * shows.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.base.BackClickListener;
import androidx.lifecycle.ViewModelProvider;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.player.PlayerDialog;
import com.jalrezo.llq.osc.ui.adapter.GridAdapter;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7GridLayoutManager;

import java.util.ArrayList;

/**
 * The results of a video search: the Bundle's "searchTitle" is looked up in the video source and
 * the videos found fill the grid, each played on a tap; the empty text shows while searching and
 * when nothing was found.
 */
public class SearchResultActivity extends BaseActivity {
    public String searchTitle;
    public TextView tvTitle;
    public TextView tvEmpty;
    public TvRecyclerView resultGrid;
    public GridAdapter resultAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_result;
    }

    @Override
    public void init() {
        searchTitle = getIntent().getStringExtra("searchTitle");
        tvTitle = findViewById(R.id.tvTitle);
        tvEmpty = findViewById(R.id.tvEmpty);
        resultGrid = findViewById(R.id.mGridView);
        findViewById(R.id.ivBack).setOnClickListener(new BackClickListener(this));
        tvTitle.setText(searchTitle);
        resultGrid.setLayoutManager(new V7GridLayoutManager(mContext, 3));
        resultAdapter = new GridAdapter();
        resultAdapter.setOnItemClickListener((adapter, view, position) ->
                new PlayerDialog(this, resultAdapter.getItem(position)).show());
        resultGrid.setAdapter(resultAdapter);
        // Shown beside the empty grid until the first result arrives.
        tvEmpty.setText("搜索中...");
        SourceViewModel sourceViewModel = new ViewModelProvider(this).get(SourceViewModel.class);
        sourceViewModel.listResult.observe(this, page -> {
            // A null page clears the grid rather than leaving old results.
            resultAdapter.setList(page == null ? new ArrayList<>() : page.list);
            // From the first result on, the text means no match, and it stays visible only when
            // the grid ends up empty.
            tvEmpty.setText("没有找到相关影片");
            tvEmpty.setVisibility(resultAdapter.getData().isEmpty() ? View.VISIBLE : View.GONE);
        });
        sourceViewModel.search(searchTitle);
    }
}
