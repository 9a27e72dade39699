package androidx.base;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

import java.util.List;

/**
 * Adds newly arrived chat messages on the main thread, in id order, skipping any already listed,
 * and sounds a note when someone else's red packet comes in.
 */
public class hk implements Runnable {
    public final ChatRoomActivity activity;
    public final List<ChatRoomActivity.ChatMessage> newMessages;

    public hk(ChatRoomActivity activity, List<ChatRoomActivity.ChatMessage> newMessages) {
        this.activity = activity;
        this.newMessages = newMessages;
    }

    @Override
    public void run() {
        boolean added = false;
        boolean packetFromOthers = false;
        for (ChatRoomActivity.ChatMessage msg : newMessages) {
            if (listed(msg.id)) continue;
            activity.messages.add(msg);
            added = true;
            if ("red_packet".equals(msg.msgType) && msg.uid != activity.myUserId) packetFromOthers = true;
        }
        if (!added) return;
        activity.messages.sort((x, y) -> Long.compare(x.id, y.id));
        activity.messageAdapter.notifyDataSetChanged();
        activity.messageList.scrollToPosition(activity.messages.size() - 1);
        if (packetFromOthers) ChatRoomActivity.playNotificationSound(activity);
    }

    private boolean listed(long id) {
        for (ChatRoomActivity.ChatMessage msg : activity.messages) {
            if (msg.id == id) return true;
        }
        return false;
    }
}
