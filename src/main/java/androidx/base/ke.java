package androidx.base;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The chat room's more button: opens the more panel (its "+" turned to a cross) or closes it. */
public class ke implements View.OnClickListener {
    public final ChatRoomActivity activity;

    public ke(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.morePanelOpen) {
            activity.hideMorePanel();
            return;
        }
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(activity.inputEditText.getWindowToken(), 0);
        activity.hideEmojiPanel();
        activity.morePanel.setVisibility(View.VISIBLE);
        activity.morePanelOpen = true;
        activity.moreButton.setRotation(45);
    }
}
