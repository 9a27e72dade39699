/*
 * Handles category taps on two screens: the community list and the chat emoji picker. Both kinds
 * store the tapped category index in the shared category field, and onClick writes it into the
 * screen's selected-category state before redrawing.
 */
package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class le implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final int category;

    /** A community category tag: shows that category from page 1. */
    public le(CommunityActivity activity, int categoryId) {
        kind = 0;
        target = activity;
        category = categoryId;
    }

    /** A chat emoji category tab: shows that category's emoji. */
    public le(ChatRoomActivity activity, int category) {
        kind = 1;
        target = activity;
        this.category = category;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CommunityActivity community = (CommunityActivity) target;
                // The page is reset to 1 and hasMore to true before the load, so loadPosts(true)
                // starts the list over for the new category instead of appending to the old one.
                community.selectedCategoryId = category;
                community.page = 1;
                community.hasMore = true;
                // The tags are redrawn first so the chosen one is highlighted before its posts
                // arrive.
                community.renderCategories();
                community.loadPosts(true);
                break;
            case 1:
                ChatRoomActivity activity = (ChatRoomActivity) target;
                activity.selectedCategory = category;
                activity.updateCategoryHighlight();
                // category must be a valid index into EMOJI_CATEGORIES; a new adapter replaces the
                // grid's contents with that category's emoji. The activity.new syntax is needed
                // because EmojiAdapter is an inner class of the activity.
                activity.emojiGrid.setAdapter(activity.new EmojiAdapter(ChatRoomActivity.EMOJI_CATEGORIES[category]));
                break;
        }
    }
}
