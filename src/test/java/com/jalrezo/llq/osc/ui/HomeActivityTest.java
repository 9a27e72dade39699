/*
 * Tests the TV home screen against the video source from VideoSourceTestBase. openHome waits until
 * the category bar is filled from the source, and each tab shows a GridFragment that pages its
 * videos through the source's list calls. shownGrid picks the resumed GridFragment, and
 * waitForGrid polls until that grid holds an exact item count. The tests then check bound holders,
 * the request log kept by source, focus and scaling under D-pad keys, and the intents started by
 * the top row.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.hzllq.app.R;
import com.jalrezo.llq.osc.VideoSourceTestBase;
import com.jalrezo.llq.osc.ui.activity.CollectActivity;
import com.jalrezo.llq.osc.ui.activity.HomeActivity;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;

import org.junit.Test;
import com.orhanobut.hawk.Hawk;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends VideoSourceTestBase {

    private HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tabs arrive asynchronously from the source, so the bar is still empty right after setup.
        waitFor(() -> home.sortLayout.getChildCount() > 0);
        return home;
    }

    /** The category page on screen. */
    private static GridFragment shownGrid(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Only the resumed fragment counts, because fragments of other tabs can stay in the
            // manager's list.
            if (f instanceof GridFragment && f.isResumed()) return (GridFragment) f;
        }
        return null;
    }

    private static GridFragment waitForGrid(HomeActivity home, int size) {
        // shownGrid is looked up again on every poll, because the shown fragment changes after a
        // tab click.
        waitFor(() -> shownGrid(home) != null && shownGrid(home).gridAdapter != null
                && shownGrid(home).gridAdapter.getData().size() == size);
        return shownGrid(home);
    }

    private static String name(RecyclerView grid, int position) {
        // Lets pending layout run first; an unbound position gives a null holder and a
        // NullPointerException.
        idle(0);
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvName))
                .getText().toString();
    }

    @Test
    public void showsTheCategoriesAndEachGridPagesThroughItsVideos() {
        HomeActivity home = openHome();
        String[] names = {"电影", "电视剧", "动漫", "纪录片"};
        assertEquals(names.length, home.sortLayout.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) home.sortLayout.getChildAt(i)).getText().toString());
        }
        GridFragment grid = waitForGrid(home, 20);
        assertEquals("电影", grid.sortInfo.name);
        assertEquals("电影 1", name(grid.recyclerView, 0));
        assertEquals(5, ((androidx.recyclerview.widget.GridLayoutManager) grid.recyclerView.getLayoutManager()).getSpanCount());

        // the end of the grid loads the next pages, until the last
        grid.recyclerView.scrollToPosition(19);
        waitForGrid(home, 40);
        grid.recyclerView.scrollToPosition(39);
        waitForGrid(home, 45);
        assertEquals("电影 45", grid.gridAdapter.getItem(44).name);
        waitFor(() -> grid.gridAdapter.getLoadMoreModule().getLoadMoreStatus() == LoadMoreStatus.End);
        assertTrue(source.log.contains("/api.php/provide/vod/?ac=videolist&t=1&pg=3"));
        // No fourth page is asked for after the short third one.
        assertTrue(source.log.stream().noneMatch(l -> l.endsWith("pg=4")));

        // another category shows its own videos
        home.sortLayout.getChildAt(2).performClick();
        GridFragment anime = waitForGrid(home, 8);
        assertEquals("动漫", anime.sortInfo.name);
        assertEquals("动漫 1", name(anime.recyclerView, 0));
    }

    @Test
    public void anEmptyCategoryShowsTheEmptyScreenAndReloadsOnATap() {
        HomeActivity home = openHome();
        // Tab 3 holds no videos in the source at first.
        home.sortLayout.getChildAt(3).performClick();
        View root = home.getWindow().getDecorView();
        waitFor(() -> findText(root, "暂无内容，点击重新加载") != null);
        GridFragment docs = shownGrid(home);
        assertEquals("纪录片", docs.sortInfo.name);
        assertEquals(View.INVISIBLE, docs.recyclerView.getVisibility());

        // Adding a video to type 4 before the tap makes the reload return one item; the click goes
        // to the text's parent, the empty screen itself.
        source.add(4, "新纪录片");
        ((View) findText(root, "暂无内容，点击重新加载").getParent()).performClick();
        waitForGrid(home, 1);
        assertEquals(View.VISIBLE, docs.recyclerView.getVisibility());
        assertNull(findText(root, "暂无内容，点击重新加载"));
        assertEquals("新纪录片", name(docs.recyclerView, 0));
    }

    @Test
    public void withoutTheSourceTheHomeSaysSo() {
        // Pointing source_url at a path the source does not serve makes the category request fail,
        // so the toast shows and no tabs are added.
        Hawk.put("source_url", source.url().replace("/api.php/", "/gone/"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> "视频分类加载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, home.sortLayout.getChildCount());
    }

    @Test
    public void upFromTheGridsTopRowGoesToTheCategoryBar() {
        HomeActivity home = openHome();
        GridFragment grid = waitForGrid(home, 20);
        idle(0);
        // Position 1 is on the top row; with 5 columns, moving down from it lands on position 6.
        View first = grid.recyclerView.findViewHolderForAdapterPosition(1).itemView;
        first.requestFocus();
        idle(300);
        // The focused item grows to 1.1 and shrinks back to 1.0 when focus leaves.
        assertEquals(1.1f, first.getScaleX(), 0.01f);
        press(home, KeyEvent.KEYCODE_DPAD_DOWN);
        View below = grid.recyclerView.findViewHolderForAdapterPosition(6).itemView;
        assertTrue(below.hasFocus());
        assertEquals(1.0f, first.getScaleX(), 0.01f);
        assertEquals(1.1f, below.getScaleX(), 0.01f);
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(first.hasFocus());
        // Up from the top row leaves the grid for the first tab.
        press(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(home.sortLayout.getChildAt(0).hasFocus());
    }

    @Test
    public void theTopRowOpensFavouritesSearchPushAndTheScreensaver() {
        HomeActivity home = openHome();
        int[] buttons = {R.id.tvCollect, R.id.tvSearch, R.id.tvPush, R.id.tvScreensaver};
        // Only CollectActivity is referenced as a class; the other screens are matched by class
        // name.
        String[] screens = {CollectActivity.class.getName(), "com.jalrezo.llq.osc.ui.activity.SearchActivity",
                "com.jalrezo.llq.osc.ui.activity.PushActivity", "com.jalrezo.llq.osc.ui.activity.ScreensaverActivity"};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(screens[i], next.getComponent().getClassName());
        }
    }
}
