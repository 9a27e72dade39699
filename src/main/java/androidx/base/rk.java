package androidx.base;

import com.jalrezo.llq.osc.ui.fragment.TaskFragment;

public class rk implements Runnable {
    public final int kind;
    public final Object a;

    /** The task tab's get_info failed: stop the spinner, list the tasks as they stand. */
    public rk(TaskFragment fragment) {
        kind = 0;
        a = fragment;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                TaskFragment f = (TaskFragment) a;
                if (f.swipeRefresh != null) f.swipeRefresh.setRefreshing(false);
                f.refreshTaskList();
                break;
        }
    }
}
