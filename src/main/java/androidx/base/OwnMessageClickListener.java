/*
 * Works like the other-user listener with the kind values swapped: here 1 opens the packet dialog
 * and any other value previews the image.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A tap on one of my own messages: kind 1 opens its red packet, kind 0 previews its image. */
public class OwnMessageClickListener implements View.OnClickListener {
    public final ChatRoomActivity.MessageAdapter adapter;
    public final ChatRoomActivity.ChatMessage msg;
    public final int kind;

    public OwnMessageClickListener(ChatRoomActivity.MessageAdapter adapter, ChatRoomActivity.ChatMessage msg, int kind) {
        this.adapter = adapter;
        this.msg = msg;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (kind == 1) {
            // Opens the dialog with the message's own packet state, including whether it was
            // grabbed; the view's context must be a ChatRoomActivity.
            ChatRoomActivity.showRedPacketDialog((ChatRoomActivity) v.getContext(), msg.packetId, msg.username,
                    msg.avatarUrl, msg.wishes, msg.packetType, msg.status, msg.isGrabbed);
        } else {
            // Kind 0 and any unexpected kind both reach the preview.
            adapter.showImagePreview(msg.imageUrl);
        }
    }
}
