/*
 * Tests the points history screen. Its tab extra picks points (0) or balance (1), and its list
 * mixes month headers with record rows loaded from the stub server page by page. The tests cover
 * both tabs, paging on scroll, pull to refresh, and the empty state while signed out. Loading is
 * asynchronous, so the tests wait on isLoading and the adapter's item count together.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.ServerTestBase;
import com.jalrezo.llq.osc.ui.activity.PointsHistoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Points;
import stubserver.Users;

public class PointsHistoryActivityTest extends ServerTestBase {

    private static PointsHistoryActivity open(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PointsHistoryActivity.class).putExtra("tab", tab);
        return Robolectric.buildActivity(PointsHistoryActivity.class, intent).setup().get();
    }

    private static String text(PointsHistoryActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows as its adapter shows them: a month, or title|amount. */
    private static String rows(PointsHistoryActivity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.adapter.getItemCount(); i++) {
            // Rows are rendered through the adapter rather than read from the list's children, so
            // rows off screen are included; a header row has no tvTitle and is itself the
            // TextView.
            RecyclerView.ViewHolder holder = a.adapter.createViewHolder(rv, a.adapter.getItemViewType(i));
            a.adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            TextView title = v.findViewById(R.id.tvTitle);
            sb.append(title == null ? ((TextView) v).getText()
                    : title.getText() + "|" + ((TextView) v.findViewById(R.id.tvPoints)).getText()).append(";");
        }
        return sb.toString();
    }

    private static void loaded(PointsHistoryActivity a, int items) {
        // Waits until no load is running and the adapter holds exactly this many rows, headers
        // included.
        waitFor(() -> !a.isLoading && a.adapter.getItemCount() == items);
    }

    @Test
    public void showsThePointsAndTheBalanceTabs() {
        Users.User u = TaskFragmentTest.signIn(server, "amy", "");
        // One exchange with a fixed older creation time, one task reward, and one balance top-up;
        // only the first two belong to the points tab.
        Points.record(u, true, "exchange", "积分兑换", "", 2, 5).put("create_time", "2024-03-02 10:00:00");
        Points.record(u, true, "sign", "每日签到", "任务奖励", 1, 10);
        Points.record(u, false, "recharge", "充值", "", 1, "12.50");
        PointsHistoryActivity a = open(0);
        assertEquals("当前积分", text(a, R.id.tvAssetLabel));
        // The header stays at 0 although records exist, so it is not the sum of the list.
        assertEquals("0", text(a, R.id.tvCurrentPoints));
        // Four rows, newest first: the current month's header, the reward, the older month's
        // header, then the exchange.
        loaded(a, 4);
        // The current month's label is read from the data, so the check does not depend on the
        // clock.
        String month = a.dataList.get(0).monthLabel;
        assertEquals(month + ";每日签到|+10;2024年03月;积分兑换|-5;", rows(a));

        a.findViewById(R.id.tabMoney).performClick();
        assertEquals("当前余额", text(a, R.id.tvAssetLabel));
        assertEquals("¥0.00", text(a, R.id.tvCurrentPoints));
        // The balance tab shows one header and the top-up, with the amount signed and given the ¥
        // prefix.
        loaded(a, 2);
        assertEquals(month + ";充值|+¥12.50;", rows(a));
    }

    @Test
    public void pagesOnScrolling() {
        Users.User u = TaskFragmentTest.signIn(server, "amy", "");
        for (int i = 0; i < 25; i++) Points.record(u, true, "watch_ad", "看视频赚钱", "", 1, 300);
        PointsHistoryActivity a = open(0);
        // 25 records come in a first page of 20 plus one month header, 21 rows. Scrolling to the
        // last row loads page 2 with the other 5, giving 26 rows, and hasMore turns false.
        loaded(a, 21);
        assertTrue(a.hasMore);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        rv.scrollToPosition(20);
        loaded(a, 26);
        assertEquals(2, a.page);
        assertFalse(a.hasMore);
    }

    @Test
    public void pullToRefreshShowsNewRows() throws Exception {
        Users.User u = TaskFragmentTest.signIn(server, "amy", "");
        PointsHistoryActivity a = open(1);
        waitFor(() -> !a.isLoading);
        // The balance tab with no records shows the empty state with the balance wording.
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        assertEquals("暂无余额明细", text(a, R.id.tvEmptyText));
        Points.record(u, false, "withdraw", "提现", "", 2, "3.00");
        // The record added after the first load appears only after the pull: one header plus one
        // row, and the refresh spinner stops.
        TaskFragmentTest.pull(a.swipeRefresh);
        loaded(a, 2);
        assertEquals(View.GONE, a.findViewById(R.id.emptyState).getVisibility());
        assertFalse(a.swipeRefresh.isRefreshing());
    }

    @Test
    public void signedOutShowsTheEmptyStateWithoutAsking() {
        PointsHistoryActivity a = open(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyState).getVisibility());
        assertEquals("暂无积分明细", text(a, R.id.tvEmptyText));
        // Signed out, the screen shows the empty state without sending any request to the server.
        assertTrue(server.log.isEmpty());
    }
}
