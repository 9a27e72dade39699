/*
 * Attached to the chat room's input field; it acts only when the field gains focus, and losing
 * focus does nothing.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** Focusing the chat input closes the emoji and more panels, so the keyboard takes their place. */
public class ChatInputFocusListener implements View.OnFocusChangeListener {
    public final ChatRoomActivity activity;

    public ChatInputFocusListener(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            activity.hideEmojiPanel();
            activity.hideMorePanel();
        }
    }
}
