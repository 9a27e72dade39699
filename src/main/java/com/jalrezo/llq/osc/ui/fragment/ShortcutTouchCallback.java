/*
 * Drives drag-to-reorder for the home fragment's shortcut grid through ItemTouchHelper, with
 * swiping off. Each onMove step reorders the fragment's shortcuts list in place and notifies
 * shortcutAdapter, so the list and the adapter stay in step. A drag start disables swipeRefresh,
 * vibrates and enlarges the held item. Going idle re-enables refresh, and clearView resets the
 * item and stores the new order.
 */
package com.jalrezo.llq.osc.ui.fragment;

import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class ShortcutTouchCallback extends ItemTouchHelper.Callback {

    public final CustomHomeFragment homeFragment;

    public ShortcutTouchCallback(CustomHomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Items can be dragged in all four directions, as a grid needs; zero swipe flags leave
        // swiping off.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // Positions are NO_POSITION (-1) while the adapter is updating, so such a step is refused.
        // Example: [A,B,C,D] from 0 to 2 gives [B,C,A,D].
        if (fromPosition >= 0 && toPosition >= 0) {
            // The item moves and those between shift by one, as notifyItemMoved draws it (a grid
            // drag can jump a whole row).
            homeFragment.shortcuts.add(toPosition, homeFragment.shortcuts.remove(fromPosition));
            // The adapter is told after the list changes, so views and list agree on positions.
            homeFragment.shortcutAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // 不需要实现
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // On the drag start only; in the idle state the holder is null.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            // 拖动时禁用SwipeRefreshLayout
            SwipeRefreshLayout swipeRefresh = homeFragment.swipeRefresh;
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(false);
            }

            // 添加震动反馈
            try {
                // Any failure here, such as requireContext throwing on a detached fragment, is
                // swallowed so the drag still starts.
                Vibrator vibrator = (Vibrator)
                        homeFragment.requireContext().getSystemService(android.content.Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    vibrator.vibrate(50); // 震动50毫秒
                }
            } catch (Exception ignored) {
                // 忽略震动异常
            }

            // 开始拖动时添加视觉反馈
            viewHolder.itemView.setScaleX(1.1f);
            // clearView undoes this scale, alpha and elevation.
            viewHolder.itemView.setScaleY(1.1f);
            viewHolder.itemView.setAlpha(0.9f);
            viewHolder.itemView.setElevation(16f);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // 重新启用SwipeRefreshLayout
            SwipeRefreshLayout swipeRefresh = homeFragment.swipeRefresh;
            // Idle follows the end of the drag, so pull-to-refresh comes back here.
            if (swipeRefresh != null) {
                swipeRefresh.setEnabled(true);
            }
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // 结束拖动时恢复原状
        viewHolder.itemView.setScaleX(1.0f);
        viewHolder.itemView.setScaleY(1.0f);
        viewHolder.itemView.setAlpha(1.0f);
        viewHolder.itemView.setElevation(0f);

        // 保存快捷方式; those of disabled features, not in the grid, stay stored after the shown ones.
        List<CustomHomeFragment.ShortcutItem> all = new ArrayList<>(homeFragment.shortcuts);
        // Example: grid [A,B] and saved [B,X,A], where only X's feature is off, save [A,B,X];
        // saved items of enabled features are skipped because the grid holds them.
        for (CustomHomeFragment.ShortcutItem s : CustomHomeFragment.loadSavedShortcuts()) {
            if (!homeFragment.enabledFeatureIds.contains(s.featureId)) all.add(s);
        }
        CustomHomeFragment.saveShortcuts(all);
    }
}
