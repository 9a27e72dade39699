package com.jalrezo.llq.osc.ui.activity;

import android.view.View;
import android.widget.TextView;

import androidx.base.BackClickListener;
import androidx.base.l00;
import androidx.base.t41;
import androidx.base.yv0;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.ui.adapter.PinyinAdapter;
import com.jalrezo.llq.osc.viewmodel.SourceViewModel;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7GridLayoutManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a video search: the Bundle's "searchTitle" is looked up in the video source
 * (ac=videolist, wd=title) and the names of the videos found fill the grid; the empty text shows
 * while searching and when nothing was found.
 */
public class SearchResultActivity extends BaseActivity {
    public String searchTitle;
    public TextView tvTitle;
    public TextView tvEmpty;
    public TvRecyclerView resultGrid;
    public PinyinAdapter resultAdapter;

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
        resultAdapter = new PinyinAdapter();
        resultGrid.setAdapter(resultAdapter);
        tvEmpty.setText("搜索中...");
        new l00<String>(SourceViewModel.sourceUrl()).params("ac", "videolist").params("wd", searchTitle)
                .execute(new t41() {
                    @Override
                    public void a(yv0<String> response) {
                        List<String> names = new ArrayList<>();
                        try {
                            JSONArray list = new JSONObject(response.a).getJSONArray("list");
                            for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).optString("vod_name"));
                        } catch (Exception ignored) {
                        }
                        showResults(names);
                    }

                    @Override
                    public void b(yv0<String> response) {
                        showResults(new ArrayList<>());
                    }
                });
    }

    public final void showResults(List<String> names) {
        resultAdapter.setNewData(names);
        tvEmpty.setText("没有找到相关影片");
        tvEmpty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
