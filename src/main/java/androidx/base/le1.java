/*
 * Routes a click, chosen by constructor, to one of three actions: a date picker for the poster
 * maker, the like toggle on a community post card, or the chat room's send dialog. Like the
 * sibling listeners, it stores a kind and an untyped target, and it casts target in the matching
 * switch branch.
 */
package androidx.base;

import android.app.DatePickerDialog;
import android.view.View;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

import java.util.Calendar;
import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class le1 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /** The poster maker's date: a date picker on its calendar. */
    public le1(ShareImageActivity activity) {
        kind = 0;
        target = activity;
    }

    /** A community post card's like button: likes or unlikes the card's post. */
    public le1(CommunityActivity.PostViewHolder holder) {
        kind = 1;
        target = holder;
    }

    /** The chat room's "mine" red-packet button. */
    public le1(ChatRoomActivity activity) {
        kind = 2;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ShareImageActivity shareImage = (ShareImageActivity) target;
                // The picker edits the activity's own Calendar in place, so the chosen date is
                // kept for the rest of the screen.
                Calendar c = shareImage.calendar;
                new DatePickerDialog(shareImage, (picker, year, month, day) -> {
                    // DatePickerDialog and Calendar both count months from 0, so month goes in
                    // unchanged; for example, March arrives as 2 and is stored as 2.
                    c.set(year, month, day);
                    shareImage.updateDateText();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) target;
                CommunityActivity activity = (CommunityActivity) postCard.itemView.getContext();
                int position = postCard.getBindingAdapterPosition();
                // A negative position means the card is no longer bound to a row, so the click is
                // ignored.
                if (position < 0) return;
                CommunityActivity.PostItem item = activity.posts.get(position);
                ReUserBean user = UserService.getUser("");
                // With no stored user or no msg, the token falls back to an empty string and the
                // request is still sent.
                String token = user != null && user.msg != null ? user.msg.token : "";
                LikeClickListener.send(activity, token, item.id, item.dataType, (liked, count) -> {
                    item.loveCount = count;
                    // The row is looked up again because the list may have changed while the
                    // request ran. If the post is gone, indexOf returns -1 and no row is
                    // refreshed, although the item's count is still updated.
                    int at = activity.posts.indexOf(item);
                    if (at >= 0) activity.communityAdapter.notifyItemChanged(at);
                });
                break;
            case 2:
                // Opens the chat room's send dialog, passing 1 as its second argument.
                ge1.showSendDialog((ChatRoomActivity) target, 1);
                break;
        }
    }
}
