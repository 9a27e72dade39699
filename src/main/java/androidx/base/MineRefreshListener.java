/*
 * Hands the swipe-to-refresh gesture to MineFragment.refreshUserInfo, with true asking for the
 * message.
 */
package androidx.base;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrezo.llq.osc.ui.fragment.MineFragment;

/** The account tab's pull to refresh: asks the server for the user's info, with a message. */
public class MineRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final MineFragment fragment;

    public MineRefreshListener(MineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.refreshUserInfo(true);
    }
}
