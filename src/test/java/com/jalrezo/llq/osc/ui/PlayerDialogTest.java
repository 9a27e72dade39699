/*
 * Opens a video from the home grid into PlayerDialog and checks playback end to end. It confirms
 * the media URL handed to the player, that playback reaches the playing state, and that
 * SurfaceRenderView follows the video's aspect ratio and rotation. It also checks the scale the
 * picker sets and that dismissing the dialog returns the player to idle. Layout and playback
 * progress come from idling the main looper between steps.
 */
package com.jalrezo.llq.osc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.VideoSourceTestBase;
import com.jalrezo.llq.osc.player.PlayerDialog;
import com.jalrezo.llq.osc.player.render.SurfaceRenderView;
import com.jalrezo.llq.osc.ui.activity.HomeActivity;
import com.jalrezo.llq.osc.ui.fragment.GridFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import xyz.doikki.videoplayer.player.AbstractPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;

public class PlayerDialogTest extends VideoSourceTestBase {

    /** Taps the home grid's video at position; returns the player it opens. */
    static PlayerDialog play(HomeActivity home, int position) {
        // A one-element array lets the lambda store the fragment it finds, since a lambda can only
        // capture effectively final locals.
        GridFragment[] grid = new GridFragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof GridFragment && f.isResumed()) grid[0] = (GridFragment) f;
            }
            // The wait ends only when a resumed grid fragment's adapter holds 20 items, so the
            // tapped position exists.
            return grid[0] != null && grid[0].gridAdapter != null && grid[0].gridAdapter.getData().size() == 20;
        });
        // Idling lays out the list; findViewHolderForAdapterPosition returns null for positions
        // not laid out, and the click would then throw.
        idle(0);
        grid[0].recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
        return (PlayerDialog) ShadowDialog.getLatestDialog();
    }

    /** The media the source serves for a video. */
    DataSource media(int id) {
        // Swaps the source's API path for the media path: id 2 gives a URL ending in /media/2.mp4.
        return DataSource.toDataSource(source.url().replace("/api.php/provide/vod/", "/media/" + id + ".mp4"));
    }

    @Test
    public void aGridItemPlaysThroughSurfaceRenderViewAtThePlayersSizeAndRotation() {
        PlayerDialog player = play(Robolectric.buildActivity(HomeActivity.class).setup().get(), 1);
        assertTrue(player.isShowing());
        // Position 1 is the second item, which is named with 2 and plays media 2, so grid
        // positions are zero-based while ids start at 1.
        assertEquals("电影 2", ((TextView) player.findViewById(R.id.tvName)).getText().toString());
        // played keeps the data sources handed to the player, and the last one is this video.
        assertEquals(media(2), played.get(played.size() - 1));
        idle(100);
        assertEquals(BaseVideoView.STATE_PLAYING, player.videoView.getCurrentPlayState());

        SurfaceRenderView render = find(player.getWindow().getDecorView(), SurfaceRenderView.class);
        assertNotNull(render);
        View frame = (View) render.getParent();
        player.videoView.onVideoSizeChanged(120, 90); // the media reports a 4:3 picture
        idle(0);
        // A 4:3 picture fitted to the frame height is as wide as height × 4 / 3: a frame 300 high
        // gives a width of 400.
        assertEquals(frame.getHeight() * 4 / 3, render.getMeasuredWidth());
        assertEquals(frame.getHeight(), render.getMeasuredHeight());

        player.videoView.onInfo(AbstractPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED, 90);
        idle(0);
        // A rotation report of 90 turns the render view by 90 degrees.
        assertEquals(90f, render.getRotation(), 0f);

        // the scale picked from the list is the player's: 填充 fills the frame, turned by the rotation
        player.findViewById(R.id.tvScale).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = find(picker.getWindow().getDecorView(), RecyclerView.class);
        idle(0);
        assertEquals(6, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertFalse(picker.isShowing());
        idle(0);
        // Row 3 sets scaleIndex to 3. Filling a frame while turned 90 degrees swaps the sides: the
        // width takes the frame's height and the height takes its width.
        assertEquals(3, player.scaleIndex);
        assertEquals(frame.getHeight(), render.getMeasuredWidth());
        assertEquals(frame.getWidth(), render.getMeasuredHeight());

        player.dismiss();
        idle(0);
        // Dismissing the dialog leaves the player idle.
        assertEquals(BaseVideoView.STATE_IDLE, player.videoView.getCurrentPlayState());
    }
}
