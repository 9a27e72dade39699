/*
 * Handles two unrelated buttons in one listener: it dismisses a dialog when one was given, and
 * otherwise toggles the chat room's more panel. Each constructor leaves the other field null, and
 * onClick uses the dialog's presence to tell the two modes apart.
 */
package androidx.base;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/**
 * The chat room's more button: opens the more panel (its "+" turned to a cross) or closes it. The
 * account tab's logout dialog's cancel: closes it.
 */
public class ke implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final AlertDialog dialog;

    public ke(ChatRoomActivity activity) {
        this.activity = activity;
        this.dialog = null;
    }

    public ke(AlertDialog dialog) {
        this.activity = null;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // This check has to come first, because activity is null in dialog mode and the code below
        // would then throw.
        if (dialog != null) {
            dialog.dismiss();
            return;
        }
        if (activity.morePanelOpen) {
            activity.hideMorePanel();
            return;
        }
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.hideSoftInputFromWindow(activity.inputEditText.getWindowToken(), 0);
        // The keyboard and the emoji panel are closed before the more panel opens, so the two
        // panels never overlap.
        activity.hideEmojiPanel();
        activity.morePanel.setVisibility(View.VISIBLE);
        activity.morePanelOpen = true;
        // A 45-degree rotation turns the plus icon into a cross, which shows that a second tap
        // closes the panel.
        activity.moreButton.setRotation(45);
    }
}
