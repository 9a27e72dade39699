package androidx.base;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

/** The account refresh failed: stops the spinner and, when asked for, says so. */
public class UserInfoFailedTask implements Runnable {
    public final MineFragment fragment;
    public final boolean showMessage;

    public UserInfoFailedTask(MineFragment fragment, boolean showMessage) {
        this.fragment = fragment;
        this.showMessage = showMessage;
    }

    @Override
    public void run() {
        if (fragment.refreshLayout != null) fragment.refreshLayout.setRefreshing(false);
        if (showMessage) FragmentToast.show(fragment, "网络错误，请稍后重试", 0);
    }
}
