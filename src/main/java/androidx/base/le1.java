package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The chat room's mine-packet button: sends a "mine" red packet (packet type 1) with its number. */
public class le1 implements View.OnClickListener {
    public final ChatRoomActivity activity;

    public le1(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ge1.showSendDialog(activity, 1);
    }
}
