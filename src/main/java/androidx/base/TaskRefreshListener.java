package androidx.base;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

/** Pull to refresh on the task tab: reloads the user's points and tasks. */
public class TaskRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final TaskFragment fragment;

    public TaskRefreshListener(TaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.refreshUserInfo();
    }
}
