/*
 * Holds two pieces of work, chosen by constructor: recovering the task tab after a failed info
 * request, and the chat room's message polling loop. The polling branch runs on its own thread and
 * reads the activity's state fields on every pass.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.fragment.TaskFragment;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

public class rk implements Runnable {
    public final int kind;
    public final Object target;

    /** The task tab's get_info failed: stop the spinner, list the tasks as they stand. */
    public rk(TaskFragment fragment) {
        kind = 0;
        target = fragment;
    }

    /** The chat room's long poll: polls while the room is open, pausing when a poll answers at once with nothing. */
    public rk(ChatRoomActivity activity) {
        kind = 1;
        target = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                TaskFragment f = (TaskFragment) target;
                // swipeRefresh may not exist yet when the failure arrives, so it is checked before
                // the spinner is stopped.
                if (f.swipeRefresh != null) f.swipeRefresh.setRefreshing(false);
                f.refreshTaskList();
                break;
            case 1:
                poll((ChatRoomActivity) target);
                break;
        }
    }

    private static void poll(ChatRoomActivity activity) {
        // The loop continues only while the room is active, not paused, and this thread is still
        // the room's pollThread. Assigning a new thread there makes an older loop exit on its next
        // check.
        while (activity.active && !activity.paused && activity.pollThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            long lastId = activity.lastMessageId;
            int seq = activity.syncSeq;
            activity.pollMessages();
            // A poll counts as empty when it returns within 1 s and changes neither lastMessageId
            // nor syncSeq; the loop then waits 3 s. For example, a poll that returns after 200 ms
            // with the same id sleeps, while one that returns after 20 s loops again at once.
            if (System.currentTimeMillis() - start < 1000 && lastId == activity.lastMessageId && seq == activity.syncSeq) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends polling for this thread.
                    return;
                }
            }
        }
    }
}
