/*
 * Parses one page of history into PointsHistoryActivity's dataList, inserting a header item before
 * each run of rows from a new month, then updates hasMore and the empty state. Each callback takes
 * a sequence number when built, and only the one built last acts on its reply, so loads raced by a
 * refresh or tab switch cannot mix. done clears the loading flags before parsing, and failed rolls
 * the page counter back.
 */
package com.jalrezo.llq.osc.ui.activity;

import android.widget.Toast;

import androidx.base.CryptoUtils;
import androidx.base.StringCallback;
import androidx.base.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the points history: rows after a month header wherever the month changes; a refresh
 * starts the list anew. A reply to an older load, such as one for the tab no longer shown, is dropped.
 */
public class PointsHistoryCallback extends StringCallback {
    public final PointsHistoryActivity activity;
    public final boolean isRefresh;
    public final boolean isPoints;
    /** The number of the newest load; each callback is one load. */
    private static int latest;
    /**
     * latest is static, so points and balance callbacks draw from one counter, and building either
     * kind supersedes every earlier load.
     */
    private final int seq = ++latest;

    public PointsHistoryCallback(PointsHistoryActivity activity, boolean isRefresh) {
        this(activity, isRefresh, true);
    }

    protected PointsHistoryCallback(PointsHistoryActivity activity, boolean isRefresh, boolean isPoints) {
        this.activity = activity;
        this.isRefresh = isRefresh;
        this.isPoints = isPoints;
    }

    @Override
    public void onSuccess(ApiResponse<String> response) {
        // A stale reply also skips done, leaving the loading state to the newer load.
        if (stale()) return;
        done();
        try {
            JSONObject json = new JSONObject(CryptoUtils.decrypt(response.body));
            if (json.optInt("code") != 200) {
                failed(json.optString("msg", "加载失败"));
                return;
            }
            JSONObject msg = json.getJSONObject("msg");
            JSONArray list = msg.getJSONArray("list");
            if (isRefresh) activity.dataList.clear();
            // Starts from the last shown row's month, so a page that continues the same month adds
            // no second header. For example, if the list ends in one month and the page's first
            // row is in the next, one new header goes before that row.
            String month = activity.dataList.isEmpty() ? null : activity.dataList.get(activity.dataList.size() - 1).monthLabel;
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.getJSONObject(i);
                PointsHistoryActivity.HistoryItem item = new PointsHistoryActivity.HistoryItem();
                item.isPoints = isPoints;
                item.title = row.optString("title");
                item.remark = row.optString("remark");
                item.desc = row.optString("desc");
                item.type = row.optInt("type");
                item.points = row.optInt("points");
                // money defaults to "0.00" when absent; points defaults to 0.
                item.money = row.optString("money", "0.00");
                item.createTime = row.optString("create_time");
                item.monthLabel = monthOf(item.createTime);
                if (!item.monthLabel.equals(month)) {
                    PointsHistoryActivity.HistoryItem header = new PointsHistoryActivity.HistoryItem();
                    header.isHeader = true;
                    header.monthLabel = month = item.monthLabel;
                    activity.dataList.add(header);
                }
                activity.dataList.add(item);
            }
            // A missing has_more reads as false, which stops further pages.
            activity.hasMore = msg.optBoolean("has_more");
        } catch (Exception e) {
            failed("数据解析失败");
            return;
        }
        // Reached only after a full parse; the failure paths return before the adapter is told.
        activity.adapter.notifyDataSetChanged();
        if (activity.dataList.isEmpty()) activity.showEmptyState();
        else PointsHistoryActivity.hideEmptyState(activity);
    }

    @Override
    public void onError(ApiResponse<String> response) {
        if (stale()) return;
        done();
        failed("加载失败，请检查网络");
    }

    /** A reply to any but the newest load (e.g. one made before a tab switch) is dropped. */
    private boolean stale() {
        return seq != latest;
    }

    private void done() {
        activity.isLoading = false;
        activity.swipeRefresh.setRefreshing(false);
    }

    /** A page that failed is asked for again by the next scroll. */
    private void failed(String message) {
        // Only a load beyond the first page is rolled back. For example, a failure on page 3 sets
        // page to 2, so the next scroll asks for 3 again; a refresh leaves page unchanged.
        if (!isRefresh && activity.page > 1) activity.page--;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        if (activity.dataList.isEmpty()) activity.showEmptyState();
    }

    /** "2024-05-01 12:00:00" -> "2024年05月". */
    private static String monthOf(String time) {
        // Takes the year and month digits at fixed positions. Strings shorter than 7 characters
        // are used unchanged as the label.
        return time.length() >= 7 ? time.substring(0, 4) + "年" + time.substring(5, 7) + "月" : time;
    }
}
