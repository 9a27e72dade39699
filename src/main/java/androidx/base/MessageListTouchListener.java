/*
 * When a finger first goes down on the message list, hides the emoji panel, the more panel and the
 * soft keyboard.
 */
package androidx.base;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** Touching the message list closes the panels and the keyboard; the touch itself goes on. */
public class MessageListTouchListener implements View.OnTouchListener {
    public final ChatRoomActivity activity;

    public MessageListTouchListener(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN acts, so a drag hides everything once rather than on every move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activity.hideEmojiPanel();
            activity.hideMorePanel();
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // Returning false leaves the event to the list, so scrolling and item taps still work.
        return false;
    }
}
