package androidx.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The chat room's emoji button: opens the emoji panel (closing the keyboard and more panel) or closes it. */
public class je1 implements View.OnClickListener {
    public final ChatRoomActivity activity;

    public je1(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.emojiPanelVisible) {
            activity.hideEmojiPanel();
            return;
        }
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(activity.inputEditText.getWindowToken(), 0);
        activity.hideMorePanel();
        activity.emojiPanel.setVisibility(View.VISIBLE);
        activity.emojiPanelVisible = true;
    }
}
