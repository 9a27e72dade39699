/*
 * Checks that a results page lists only the video source's entries matching the search title, and
 * that tapping a result opens the player dialog. The video source comes from VideoSourceTestBase,
 * and one entry is added to it before the activity is built.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.VideoSourceTestBase;
import com.jalrezo.llq.osc.player.PlayerDialog;
import com.jalrezo.llq.osc.ui.activity.SearchResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SearchResultActivityTest extends VideoSourceTestBase {
    @Test
    public void resultsListTheSourcesMatchingVideosAndPlayOnATap() {
        // The added name contains the searched title. The asserts below expect it to be the only
        // result.
        source.add(2, "狂飙 第二部");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("searchTitle", "狂飙");
        SearchResultActivity a = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // The wait is for tvEmpty to receive its not-found text. The asserts that follow still
        // expect one result with tvEmpty gone, so the text is set while the view stays hidden.
        waitFor(() -> a.tvEmpty.getText().toString().equals("没有找到相关影片"));
        assertEquals(1, a.resultAdapter.getData().size());
        assertEquals("狂飙 第二部", a.resultAdapter.getItem(0).name);
        assertEquals(View.GONE, a.tvEmpty.getVisibility());
        // Idles before fetching row 0, whose view holder exists only once the grid has been laid
        // out.
        idle(0);
        a.resultGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PlayerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
