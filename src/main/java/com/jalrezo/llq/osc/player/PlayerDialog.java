/*
 * Shows a full-screen dialog that plays one VideoBean, with buttons to save it as a favourite and
 * to change the picture scale. The constructor inflates the layout, sets a render factory so the
 * player draws through a SurfaceRenderView, wires both buttons, shows whether the video is already
 * a favourite, and then starts playback. Favourites are Collect rows in the app database, looked
 * up by the video's id. Every change to them posts RefreshEvent 1 so other screens reload.
 * Dismissing the dialog releases the player.
 */
package com.jalrezo.llq.osc.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import androidx.base.CollectDao;
import androidx.base.Collect;
import androidx.base.AppDatabase;
import androidx.base.RefreshEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hzllq.app.R;
import com.jalrezo.llq.osc.beanry.VideoBean;
import com.jalrezo.llq.osc.player.render.SurfaceRenderView;
import com.jalrezo.llq.osc.ui.adapter.SelectDialogAdapter;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;
import java.util.List;

import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.IRenderView;
import xyz.doikki.videoplayer.render.RenderViewFactory;

/**
 * Plays one video full screen; the player draws through SurfaceRenderView. 收藏 keeps it as a
 * favourite (or drops it again), 比例 picks the picture's scale. Closing the dialog stops the player.
 */
public class PlayerDialog extends Dialog {
    /**
     * SCALES and SCALE_NAMES are parallel arrays: the same index gives a player scale type and its
     * label.
     */
    public static final int[] SCALES = {BaseVideoView.SCREEN_SCALE_DEFAULT, BaseVideoView.SCREEN_SCALE_16_9,
            BaseVideoView.SCREEN_SCALE_4_3, BaseVideoView.SCREEN_SCALE_MATCH_PARENT,
            BaseVideoView.SCREEN_SCALE_ORIGINAL, BaseVideoView.SCREEN_SCALE_CENTER_CROP};
    public static final List<String> SCALE_NAMES = Arrays.asList("默认", "16:9", "4:3", "填充", "原始", "裁剪");

    public final VideoBean video;
    public final VideoView videoView;
    public final TextView collectButton;
    /**
     * Indexes both arrays and starts at 0, the default scale; the scale list highlights this entry
     * when opened.
     */
    public int scaleIndex = 0;

    public PlayerDialog(Context context, VideoBean video) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.video = video;
        setContentView(R.layout.dialog_player);
        videoView = findViewById(R.id.videoView);
        // The factory is set before setUrl and start, so the player's render view is a
        // SurfaceRenderView from the start.
        videoView.setRenderViewFactory(new RenderViewFactory() {
            @Override
            public IRenderView createRenderView(Context c) {
                return new SurfaceRenderView(c);
            }
        });
        ((TextView) findViewById(R.id.tvName)).setText(video.name);
        collectButton = findViewById(R.id.tvCollect);
        collectButton.setOnClickListener(v -> toggleCollect());
        findViewById(R.id.tvScale).setOnClickListener(v -> pickScale());
        showCollected();
        // Releasing on dismiss frees the player however the dialog closes, whether by back or by
        // code.
        setOnDismissListener(d -> videoView.release());
        videoView.setUrl(video.url);
        videoView.start();
    }

    private void showCollected() {
        // A stored row with this video's id means it is a favourite, shown as 已收藏; otherwise the
        // button shows 收藏.
        collectButton.setText(AppDatabase.getInstance().collectDao().getByVodId(video.id) != null ? "已收藏" : "收藏");
    }

    /** Keeps the video as a favourite, or drops it when it is kept; favourites screens reload (RefreshEvent 1). */
    public void toggleCollect() {
        CollectDao dao = AppDatabase.getInstance().collectDao();
        Collect kept = dao.getByVodId(video.id);
        if (kept == null) {
            Collect collect = new Collect();
            collect.vodId = video.id;
            collect.name = video.name;
            collect.pic = video.pic;
            collect.note = video.note;
            collect.url = video.url;
            // updateTime is stored in milliseconds since the epoch.
            collect.updateTime = System.currentTimeMillis();
            dao.insert(collect);
            Toast.makeText(getContext(), "已收藏", Toast.LENGTH_SHORT).show();
        } else {
            dao.delete(kept);
            Toast.makeText(getContext(), "已取消收藏", Toast.LENGTH_SHORT).show();
        }
        // The button label is read back from the database instead of being set directly, so it
        // always matches what was stored.
        showCollected();
        EventBus.getDefault().post(new RefreshEvent(1));
    }

    /** A list of the scales; the picked one is set on the player. */
    public void pickScale() {
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The dialog is created before the adapter so the selection callback can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("画面比例").setView(list).create();
        list.setAdapter(new SelectDialogAdapter(SCALE_NAMES, scaleIndex, (item, position) -> {
            scaleIndex = position;
            // position indexes SCALES directly; for example, position 2 sets SCREEN_SCALE_4_3,
            // labelled "4:3".
            videoView.setScreenScaleType(SCALES[position]);
            dialog.dismiss();
        }));
        dialog.show();
    }
}
