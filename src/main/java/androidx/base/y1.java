package androidx.base;

import android.app.Dialog;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A close button: leaves the chat room, or closes the red-packet detail dialog. */
public class y1 implements View.OnClickListener {
    public ChatRoomActivity chatRoom;
    public Dialog dialog;

    public y1(ChatRoomActivity activity) {
        this.chatRoom = activity;
    }

    public y1(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (chatRoom != null) chatRoom.finish();
        else if (dialog != null) dialog.dismiss();
    }
}
