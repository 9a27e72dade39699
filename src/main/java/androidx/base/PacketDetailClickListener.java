/*
 * Closes the open-packet dialog and asks the chat room to load the packet's grab details with the
 * user's token; no grab request is sent.
 */
package androidx.base;

import android.app.Dialog;
import android.view.View;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The open-packet dialog's "view details": closes it and shows who grabbed the packet. */
public class PacketDetailClickListener implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final Dialog dialog;
    public final long packetId;
    public final ReUserBean user;

    public PacketDetailClickListener(ChatRoomActivity activity, Dialog dialog, long packetId, ReUserBean user) {
        this.activity = activity;
        this.dialog = dialog;
        this.packetId = packetId;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first, and the fetch and its display are then left to the activity.
        dialog.dismiss();
        activity.fetchRedPacketDetail(packetId, user.msg.token);
    }
}
