package androidx.base;

import android.app.Dialog;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The nickname dialog's exit: leaves the chat room. */
public class ne implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final Dialog dialog;

    public ne(ChatRoomActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        activity.finish();
    }
}
