/*
 * Exercises the favourites screen end to end. Favourites are kept from the player dialog opened on
 * the home screen, then read back from the app database into a grid. They are replayed, deleted in
 * delete mode, and reached with the D-pad. Rows are read from the views the RecyclerView has
 * bound, so each helper first runs idle(0). The database is closed and reopened mid-test to show
 * that a favourite outlives it.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.base.Collect;
import androidx.base.AppDatabase;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.VideoSourceTestBase;
import com.jalrezo.llq.osc.player.PlayerDialog;
import com.jalrezo.llq.osc.ui.activity.CollectActivity;
import com.jalrezo.llq.osc.ui.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class CollectActivityTest extends VideoSourceTestBase {

    /**
     * Held so the first test can destroy the screen before reopening the database and opening a
     * new one.
     */
    private ActivityController<CollectActivity> favourites;

    private CollectActivity openFavourites(Intent intent) {
        favourites = Robolectric.buildActivity(CollectActivity.class, intent).setup();
        idle(0);
        return favourites.get();
    }

    /**
     * Only rows currently attached as grid children are read, in display order; unbound rows are
     * missing from the result.
     */
    private static List<String> names(CollectActivity a) {
        idle(0);
        List<String> names = new ArrayList<>();
        RecyclerView grid = a.findViewById(R.id.mGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /**
     * Throws NullPointerException when that position has no bound view holder.
     */
    private static View item(CollectActivity a, int position) {
        idle(0);
        return ((RecyclerView) a.findViewById(R.id.mGridView)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aKeptFavouriteOpensAgainAndIsDeletedInDeleteModeAlsoAfterARestart() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Playing index 2 of the stub source gives the item later listed as 电影 3.
        PlayerDialog player = PlayerDialogTest.play(home, 2);
        TextView keep = player.findViewById(R.id.tvCollect);
        assertEquals("收藏", keep.getText().toString());
        keep.performClick();
        assertEquals("已收藏", keep.getText().toString());
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        player.dismiss();
        idle(0);

        home.findViewById(R.id.tvCollect).performClick();
        CollectActivity list = openFavourites(shadowOf(home).getNextStartedActivity());
        assertEquals(List.of("电影 3"), names(list));

        // after a restart of the app's database the favourite is still there and plays again
        favourites.pause().stop().destroy();
        // Closing the singleton and calling init again makes the next screen read from the stored
        // database rather than from anything held in memory.
        AppDatabase.getInstance().close();
        AppDatabase.init(RuntimeEnvironment.getApplication());
        list = openFavourites(new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class));
        assertEquals(List.of("电影 3"), names(list));
        item(list, 0).performClick();
        PlayerDialog again = (PlayerDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        assertEquals("电影 3", ((TextView) again.findViewById(R.id.tvName)).getText().toString());
        assertEquals("已收藏", ((TextView) again.findViewById(R.id.tvCollect)).getText().toString());
        // The last played address must be the stub's media file for item 3, built from the source
        // URL by swapping the API path.
        assertEquals(DataSource.toDataSource(source.url().replace("/api.php/provide/vod/", "/media/3.mp4")),
                played.get(played.size() - 1));
        again.dismiss();
        idle(0);

        // delete mode: a tap deletes; back leaves the mode, then the screen
        TextView del = list.findViewById(R.id.tvDel);
        del.performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvDelTip).getVisibility());
        // The delete button's text colour is 0xFFFF0057 while delete mode is on and returns to
        // opaque white 0xFFFFFFFF when it ends.
        assertEquals(0xFFFF0057, del.getCurrentTextColor());
        // In delete mode a tap removes the favourite from both the grid and the collect table
        // instead of opening the player.
        item(list, 0).performClick();
        assertTrue(names(list).isEmpty());
        assertTrue(AppDatabase.getInstance().collectDao().getAll().isEmpty());
        // The first back press only leaves delete mode; the screen finishes on the second.
        list.onBackPressed();
        assertEquals(View.GONE, list.findViewById(R.id.tvDelTip).getVisibility());
        assertEquals(0xFFFFFFFF, del.getCurrentTextColor());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void droppingAFavouriteInThePlayerTakesItOffTheOpenList() {
        PlayerDialog player = PlayerDialogTest.play(Robolectric.buildActivity(HomeActivity.class).setup().get(), 0);
        player.findViewById(R.id.tvCollect).performClick();
        player.dismiss();
        CollectActivity list = openFavourites(new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class));
        assertEquals(List.of("电影 1"), names(list));
        item(list, 0).performClick();
        PlayerDialog again = (PlayerDialog) ShadowDialog.getLatestDialog();
        // Turning the favourite off inside a player opened from the list must also update the list
        // still open behind it.
        again.findViewById(R.id.tvCollect).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals("收藏", ((TextView) again.findViewById(R.id.tvCollect)).getText().toString());
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void dpadFocusScalesTheItemsAndDownFromTheLastRowReachesDelete() {
        // updateTime rises with i, so item 7 carries the highest value.
        for (int i = 1; i <= 7; i++) {
            Collect c = new Collect();
            c.vodId = String.valueOf(i);
            c.name = "电影 " + i;
            c.updateTime = i;
            AppDatabase.getInstance().collectDao().insert(c);
        }
        CollectActivity list = openFavourites(new Intent(RuntimeEnvironment.getApplication(), CollectActivity.class));
        assertEquals("电影 7", names(list).get(0)); // the latest kept first
        View first = item(list, 0);
        first.requestFocus();
        // idle(300) gives the focus scaling time to reach 1.1 before it is read.
        idle(300);
        assertEquals(1.1f, first.getScaleX(), 0.01f);
        press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
        View second = item(list, 1);
        assertTrue(second.hasFocus());
        assertEquals(1.0f, first.getScaleX(), 0.01f);
        assertEquals(1.1f, second.getScaleX(), 0.01f);
        // Down from position 1 lands on position 6, five places on, the last item; a further down
        // leaves the grid for the delete button.
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(item(list, 6).hasFocus());
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(list.findViewById(R.id.tvDel).hasFocus());
    }
}
