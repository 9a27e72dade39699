/*
 * A Runnable that applies one int to the chat room's views; mode decides what the int means.
 */
package androidx.base;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** Chat room updates on the main thread: mode 0 shows the online count, mode 1 redraws row value. */
public class ChatRoomUpdateTask implements Runnable {
    public final ChatRoomActivity activity;
    public final int value;
    public final int mode;

    public ChatRoomUpdateTask(ChatRoomActivity activity, int value, int mode) {
        this.activity = activity;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            activity.memberCountView.setText(value + "人在线");
        } else {
            // Any mode other than 0 treats value as an adapter position.
            activity.messageAdapter.notifyItemChanged(value);
        }
    }
}
