package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;

/** The history screen's points tab. */
public class TabPointsClickListener implements View.OnClickListener {
    public final PointsHistoryActivity activity;

    public TabPointsClickListener(PointsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        select(activity, PointsHistoryActivity.DEFAULT_TAB);
    }

    /** Shows tab from its first page; a load still running for the other tab is dropped. */
    public static void select(PointsHistoryActivity a, int tab) {
        if (a.currentTab == tab) return;
        a.currentTab = tab;
        a.dataList.clear();
        a.adapter.notifyDataSetChanged();
        a.page = 1;
        a.hasMore = true;
        a.isLoading = false;
        a.updateTabUI();
        a.loadData(true);
    }
}
