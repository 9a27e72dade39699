/*
 * Routes a view click to one of three screen actions, chosen by which constructor built the
 * listener. The constructor stores a kind number and the screen object, and onClick switches on
 * that kind and casts target back to the matching type. A poster-maker listener launches a gallery
 * image pick. A post-card listener opens the card's post. A chat-room listener toggles the emoji
 * panel. The kind and the target's type must always agree, because each switch case casts target
 * without checking it.
 */
package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;
import android.view.inputmethod.InputMethodManager;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class je1 implements View.OnClickListener {
    /**
     * Picks the switch branch in onClick and fixes the runtime type of target: 0 for
     * ShareImageActivity, 1 for PostViewHolder, 2 for ChatRoomActivity.
     */
    public final int kind;
    public final Object target;

    /** The poster maker's custom background: picks an image from the gallery (the result goes to BackgroundPickCallback). */
    public je1(ShareImageActivity activity) {
        kind = 0;
        target = activity;
    }

    /** A community post card's comment button: opens the post, where comments are written. */
    public je1(CommunityActivity.PostViewHolder holder) {
        kind = 1;
        target = holder;
    }

    /** The chat room's emoji button: opens the emoji panel (closing the keyboard and more panel) or closes it. */
    public je1(ChatRoomActivity activity) {
        kind = 2;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((ShareImageActivity) target).backgroundImagePicker.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) target;
                // getBindingAdapterPosition returns a negative value (NO_POSITION) while the card
                // is unbound or being removed, so a click then does nothing instead of indexing
                // posts with -1.
                int position = postCard.getBindingAdapterPosition();
                if (position < 0) return;
                // The holder's context is cast to CommunityActivity, so the card must be inflated
                // with the activity itself as context.
                ne.openPost(postCard, ((CommunityActivity) postCard.itemView.getContext()).posts.get(position));
                break;
            case 2:
                toggleEmojiPanel((ChatRoomActivity) target);
                break;
        }
    }

    /**
     * Only one of the keyboard, the more panel and the emoji panel is shown at a time: opening the
     * emoji panel hides the other two first, and a second tap just hides the panel.
     */
    private static void toggleEmojiPanel(ChatRoomActivity activity) {
        if (activity.emojiPanelVisible) {
            activity.hideEmojiPanel();
            return;
        }
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // getSystemService can return null, so the keyboard is hidden only when the service
        // exists; the window token of the input field identifies which window's keyboard to close.
        if (imm != null) imm.hideSoftInputFromWindow(activity.inputEditText.getWindowToken(), 0);
        activity.hideMorePanel();
        activity.emojiPanel.setVisibility(View.VISIBLE);
        // The flag is set after the panel becomes visible, and the next click reads it to choose
        // the hide branch.
        activity.emojiPanelVisible = true;
    }
}
