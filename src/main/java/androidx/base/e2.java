package androidx.base;

import android.view.View;
import android.widget.EditText;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** An emoji cell: puts its emoji into the chat input at the cursor (over any selection). */
public class e2 implements View.OnClickListener {
    public final ChatRoomActivity.EmojiAdapter adapter;
    public final String emoji;

    public e2(ChatRoomActivity.EmojiAdapter adapter, String emoji) {
        this.adapter = adapter;
        this.emoji = emoji;
    }

    @Override
    public void onClick(View v) {
        EditText input = ((ChatRoomActivity) v.getContext()).inputEditText;
        int start = Math.max(input.getSelectionStart(), 0);
        int end = Math.max(input.getSelectionEnd(), 0);
        input.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
    }
}
