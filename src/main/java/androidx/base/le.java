package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** An emoji category tab: shows that category's emojis and marks the tab. */
public class le implements View.OnClickListener {
    public final ChatRoomActivity activity;
    public final int category;

    public le(ChatRoomActivity activity, int category) {
        this.activity = activity;
        this.category = category;
    }

    @Override
    public void onClick(View v) {
        activity.selectedCategory = category;
        activity.updateCategoryHighlight();
        activity.emojiGrid.setAdapter(activity.new EmojiAdapter(ChatRoomActivity.EMOJI_CATEGORIES[category]));
    }
}
