/*
 * Routes a tap on another user's chat row by kind: one kind opens the red packet dialog with the
 * message's stored packet fields, and the other has the adapter preview the image.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A tap on another user's message: kind 0 opens its red packet, kind 1 previews its image. */
public class OtherMessageClickListener implements View.OnClickListener {
    public final ChatRoomActivity.MessageAdapter adapter;
    public final ChatRoomActivity.ChatMessage msg;
    public final int kind;

    public OtherMessageClickListener(ChatRoomActivity.MessageAdapter adapter, ChatRoomActivity.ChatMessage msg, int kind) {
        this.adapter = adapter;
        this.msg = msg;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            // The view's context is cast to ChatRoomActivity, so the row must be shown inside that
            // activity.
            ChatRoomActivity.showRedPacketDialog((ChatRoomActivity) v.getContext(), msg.packetId, msg.username,
                    msg.avatarUrl, msg.wishes, msg.packetType, msg.status, msg.isGrabbed);
        } else {
            // Every kind other than 0 reaches this branch, not only 1.
            adapter.showImagePreview(msg.imageUrl);
        }
    }
}
