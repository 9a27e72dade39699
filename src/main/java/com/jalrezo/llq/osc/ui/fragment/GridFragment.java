/*
 * Lazy fragment that shows one category's videos as a paged grid. Load-more, focus, border keys,
 * clicks and reload are handled by listener classes that receive this fragment. onCreate builds
 * sortInfo from the sort_id, sort_name and sort_order arguments. init then wires up the grid,
 * registers a LoadSir state view and requests page currentPage from SourceViewModel. Results
 * arrive through listResult at GridPageObserver.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.base.EmptyCallback;
import androidx.base.g10;
import androidx.base.GridLoadMoreListener;
import androidx.base.GridItemFocusListener;
import androidx.base.GridBorderKeyListener;
import androidx.base.GridItemClickListener;
import androidx.base.GridPageObserver;
import androidx.base.SortData;
import androidx.base.GridLoadMoreView;
import androidx.base.LoadingCallback;
import androidx.base.GridReloadListener;
import androidx.lifecycle.ViewModelProvider;

import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.hzllq.app.R;
import com.kingja.loadsir.core.LoadSir;
import com.jalrezo.llq.osc.base.BaseLazyFragment;
import com.jalrezo.llq.osc.ui.adapter.GridAdapter;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7GridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;

public class GridFragment extends BaseLazyFragment {
    public GridAdapter gridAdapter;
    public TvRecyclerView recyclerView;
    public SourceViewModel viewModel;
    /**
     * Page sent with each getList call. This class only reads it after setting it to 1.
     */
    public int currentPage = 1;
    public int startPage = 1;
    public boolean loadInProgress = false;
    public g10 pageLoader;


    public SortData.Category sortInfo = null;


    @Override
    public void init() {

        recyclerView = (TvRecyclerView) findViewById(R.id.mGridView);
        recyclerView.setHasFixedSize(true);
        gridAdapter = new GridAdapter();
        recyclerView.setAdapter(gridAdapter);
        // Columns are 3 in portrait; otherwise 5 or 6, depending on isBaseOnWidth.
        int spanCount = 6;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏时视频布局为3列
            spanCount = 3;
        } else {
            spanCount = isBaseOnWidth() ? 5 : 6;
        }
        recyclerView.setLayoutManager(new V7GridLayoutManager(this.context, spanCount));
        // 开启加载更多并绑定列表
        BaseLoadMoreModule loadMoreModule = gridAdapter.getLoadMoreModule();
        loadMoreModule.setOnLoadMoreListener(new GridLoadMoreListener(this));
        loadMoreModule.setEnableLoadMore(true);
        recyclerView.setOnItemListener(new GridItemFocusListener(this));
        recyclerView.setOnInBorderKeyEventListener(new GridBorderKeyListener(this));
        gridAdapter.setOnItemClickListener(new GridItemClickListener(this));
        loadMoreModule.setLoadMoreView(new GridLoadMoreView());

        // Registered only once, so a later init reuses the existing loadService.
        if (this.loadService == null) {
            this.loadService = LoadSir.getDefault().register(recyclerView, new GridReloadListener(this));
        }

        viewModel = new ViewModelProvider(this).get(SourceViewModel.class);
        // The observer is tied to the fragment's own lifecycle.
        viewModel.listResult.observe(this, new GridPageObserver(this));

        // 初始化后立即加载当前分类数据
        loadGridData();


    }

    /**
     * 网格视频加载
     */
    public final void loadGridData() {
        // loadInProgress is reset on every call. With no sortInfo the EmptyCallback screen is shown and no
        // request is made.
        if (this.loadService != null) this.loadService.showCallback(LoadingCallback.class);
        loadInProgress = false;
        if (sortInfo == null) {
            if (this.loadService != null) this.loadService.showCallback(EmptyCallback.class);
            return;
        }
        // The result comes back through listResult to GridPageObserver rather than from this call.
        viewModel.getList(sortInfo, currentPage);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sortInfo is filled only while it is still null and sort_id is present. Without sort_id
        // it stays null, and loading shows the empty screen. A missing sort_order becomes -1.
        if (sortInfo == null && getArguments() != null) {
            Bundle bundle = getArguments();
            String sortId = bundle.getString("sort_id");
            String sortName = bundle.getString("sort_name");
            int sortOrder = bundle.getInt("sort_order", -1);
            if (sortId != null) {
                sortInfo = new SortData.Category();
                sortInfo.id = sortId;
                sortInfo.name = sortName;
                sortInfo.sort = sortOrder;
                sortInfo.filters = new ArrayList<>();
                sortInfo.filterSelect = new HashMap<>();
            }
        }
    }

    @Override
    public int getLayoutResID() {
        return R.layout.fragment_grid;
    }




}
