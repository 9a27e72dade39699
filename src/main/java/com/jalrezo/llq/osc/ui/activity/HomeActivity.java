/*
 * Builds the TV video home. SourceViewModel's sort result becomes a row of tab TextViews and a
 * ViewPager of GridFragments for the same categories, both indexed by the sorts list. Clicking or
 * focusing a tab moves the pager, and a page change recolours the tabs, so tab and page stay in
 * step either way. A later sort result rebuilds the tabs and the adapter from scratch.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.base.ViewInflater;
import androidx.base.SortData;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The TV video home: the video source's categories in a bar, each a GridFragment page; the top
 * row opens search, favourites, push and the screensaver.
 */
public class HomeActivity extends BaseActivity {
    public SourceViewModel sourceViewModel;
    public LinearLayout sortLayout;
    public ViewPager viewPager;
    public final List<SortData.Category> sorts = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public void init() {
        sortLayout = findViewById(R.id.llSort);
        viewPager = findViewById(R.id.mViewPager);
        findViewById(R.id.tvSearch).setOnClickListener(v -> jumpActivity(SearchActivity.class));
        findViewById(R.id.tvCollect).setOnClickListener(v -> jumpActivity(CollectActivity.class));
        findViewById(R.id.tvPush).setOnClickListener(v -> jumpActivity(PushActivity.class));
        findViewById(R.id.tvScreensaver).setOnClickListener(v -> jumpActivity(ScreensaverActivity.class));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSort(position);
            }
        });
        sourceViewModel = new ViewModelProvider(this).get(SourceViewModel.class);
        sourceViewModel.sortResult.observe(this, this::showSorts);
        sourceViewModel.getSort();
    }

    public void showSorts(SortData sort) {
        // A null or empty result keeps any tabs already shown and only shows a toast.
        if (sort == null || sort.sortList.isEmpty()) {
            Toast.makeText(this, "视频分类加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        sorts.clear();
        sorts.addAll(sort.sortList);
        sortLayout.removeAllViews();
        for (int i = 0; i < sorts.size(); i++) {
            // A copy per iteration, since the lambdas need an effectively final index.
            int position = i;
            TextView tab = (TextView) ViewInflater.inflate(sortLayout, R.layout.item_home_sort, sortLayout, false);
            tab.setText(sorts.get(i).name);
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            // Focus alone switches the page, so moving along the tabs with the arrow keys previews
            // each category.
            tab.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) viewPager.setCurrentItem(position);
            });
            sortLayout.addView(tab);
        }
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                SortData.Category item = sorts.get(position);
                Bundle args = new Bundle();
                args.putString("sort_id", item.id);
                args.putString("sort_name", item.name);
                args.putInt("sort_order", item.sort);
                GridFragment fragment = new GridFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return sorts.size();
            }
        });
        // Setting the adapter does not fire onPageSelected for the first page, so the first tab is
        // marked here.
        markSort(0);
    }

    private void markSort(int position) {
        // Highlights the tab at position and resets all others to white; for example, position 2
        // colours only the third tab.
        for (int i = 0; i < sortLayout.getChildCount(); i++) {
            ((TextView) sortLayout.getChildAt(i)).setTextColor(ContextCompat.getColor(this,
                    i == position ? R.color.mobile_primary : R.color.white));
        }
    }

    /** Moves focus to the current category's tab; false when there is none. */
    public boolean focusSort() {
        // The child-count check comes first, so getChildAt is never called past the last tab, for
        // example before any sorts have loaded.
        return sortLayout.getChildCount() > viewPager.getCurrentItem()
                && sortLayout.getChildAt(viewPager.getCurrentItem()).requestFocus();
    }
}
