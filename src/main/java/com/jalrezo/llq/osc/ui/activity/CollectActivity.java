/*
 * Shows the saved favourites from the app database in a focusable grid and lets the user delete
 * them in an edit mode. Tapping the delete button toggles that mode. While it is on, a click on an
 * item removes it instead of opening it, and back leaves the mode before it leaves the screen. The
 * list reloads whenever a RefreshEvent of type 1 arrives on the EventBus, which this activity
 * listens to from init until onDestroy.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.TextView;

import androidx.base.Collect;
import androidx.base.AppDatabase;
import androidx.base.RefreshEvent;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.base.BaseActivity;
import com.jalrezo.llq.osc.ui.adapter.CollectAdapter;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.owen.tvrecyclerview.widget.V7GridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CollectActivity extends BaseActivity {
    public TvRecyclerView gridView;
    public CollectAdapter adapter;
    public TextView deleteButton;
    public TextView deleteTip;
    public boolean editMode = false;
    /**
     * Read once in init; it only decides the column count.
     */
    public boolean portrait = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_ys_collect;
    }

    @Override
    public void init() {
        int ori = getResources().getConfiguration().orientation;
        portrait = ori == Configuration.ORIENTATION_PORTRAIT;
        // This must stay paired with the unregister(this) call in onDestroy.
        EventBus.getDefault()
                .register(this);
        deleteButton = findViewById(R.id.tvDel);
        deleteTip = findViewById(R.id.tvDelTip);
        gridView = findViewById(R.id.mGridView);
        
        // 返回按钮
        View backBtn = findViewById(R.id.ivBack);
        if (backBtn != null) {
            backBtn.setOnClickListener(v -> finish());
        }

        // 设置GridLayoutManager，列数根据TV和手机自适应
        gridView.setHasFixedSize(true);
        // For example, portrait gives 3 columns; landscape gives 5 when isBaseOnWidth() is true
        // and 6 otherwise.
        int spanCount = portrait ? 3 : (isBaseOnWidth() ? 5 : 6);
        gridView.setLayoutManager(new V7GridLayoutManager(this.mContext, spanCount));
        adapter = new CollectAdapter();
        gridView.setAdapter(adapter);

        deleteButton.setOnClickListener(view -> toggleEditMode());
        // Pressing down at the grid's bottom edge moves focus to the delete button and consumes
        // the key; other directions keep the default handling.
        gridView.setOnInBorderKeyEventListener((direction, focused) -> {
            if (direction == View.FOCUS_DOWN) {
                deleteButton.requestFocus();
                return true;
            }
            return false;
        });
        gridView.setOnItemListener(new TvRecyclerView.OnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                // The item losing selection scales back to 1.0, while the newly selected item
                // grows to 1.1 in onItemSelected.
                itemView.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setInterpolator(new BounceInterpolator())
                        .setDuration(250)
                        .start();
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                itemView.animate()
                        .scaleX(1.1f)
                        .scaleY(1.1f)
                        .setInterpolator(new BounceInterpolator())
                        .setDuration(250)
                        .start();
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                // Key clicks from the grid and clicks from the adapter's own listener below go
                // through the same edit-mode check.
                if (editMode) {
                    adapter.deleteCollect(position);
                } else {
                    adapter.onItemClick(itemView, position);
                }
            }
        });
        adapter.setOnItemClickListener((itemView, position) -> {
            if (editMode) {
                adapter.deleteCollect(position);
            } else {
                adapter.onItemClick(itemView, position);
            }
        });

        loadCollects();
    }

    public final void loadCollects() {
        // Every row is copied into a new list that replaces the adapter's whole list.
        List<Collect> collects = AppDatabase.getInstance().collectDao().getAll();
        ArrayList<Collect> items = new ArrayList<>();
        for (Collect collectItem : collects) {
            items.add(collectItem);
        }
        adapter.setList(items);
    }

    public final void toggleEditMode() {
        // Each call flips the mode; the visible tip and the red button text mark it as on.
        editMode = !editMode;
        deleteTip.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Leaving edit mode turns the text white again.
        deleteButton.setTextColor(editMode ? getResources().getColor(R.color.color_FF0057) : Color.WHITE);
    }

    @Override
    public void onBackPressed() {
        // In edit mode the first back press only leaves the mode; a second press closes the
        // screen.
        if (editMode) {
            toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault()
                .unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(RefreshEvent event) {
        // Events of other types are ignored.
        if (event.type == 1) {
            loadCollects();
        }
    }
}
