package androidx.base;

import android.view.KeyEvent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** The emoji panel's backspace: deletes what is before the cursor as the keyboard's delete key does. */
public class ke1 implements View.OnClickListener {
    public final ChatRoomActivity activity;

    public ke1(ChatRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.inputEditText.getSelectionEnd() < 0) {
            activity.inputEditText.setSelection(activity.inputEditText.length());
        }
        activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        activity.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }
}
