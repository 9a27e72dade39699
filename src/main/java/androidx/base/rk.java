package androidx.base;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/**
 * The chat room's poll thread: long polls again and again while the room is shown and this is its
 * current poll thread. A poll that comes back at once with nothing new (the server unreachable)
 * waits a little before the next.
 */
public class rk implements Runnable {
    public final ChatRoomActivity activity;

    public rk(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (activity.active && !activity.paused && activity.pollThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            long lastId = activity.lastMessageId;
            int seq = activity.syncSeq;
            activity.pollMessages();
            if (System.currentTimeMillis() - start < 1000 && lastId == activity.lastMessageId && seq == activity.syncSeq) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
