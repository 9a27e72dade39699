package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.DeviceMarketActivity;

/** The device market's goods_list failed: stops the spinners and says so. */
public class GoodsFailedTask implements Runnable {
    public final DeviceMarketActivity activity;

    public GoodsFailedTask(DeviceMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingState.setVisibility(View.GONE);
        activity.swipeRefreshLayout.setRefreshing(false);
        DeviceMarketActivity.showEmptyState(activity, "加载失败，请下拉刷新重试");
    }
}
