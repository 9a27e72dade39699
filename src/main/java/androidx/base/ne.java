/*
 * Routes a click, chosen by constructor, to one of four actions: copying a share code, opening a
 * post, leaving a blocked chat room, or switching the account tab's exchange dialog. The target
 * and arg fields carry the objects each action needs, and each is cast in its switch branch.
 * openPost is also called from other card listeners, so every path into the post detail screen
 * builds the same intent.
 */
package androidx.base;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.ChatRoomActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;
import com.jalrezo.llq.osc.ui.fragment.MineFragment;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ne implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * A second object whose type depends on kind: a PostItem for kinds 0 and 1, a Dialog for kind
     * 2, and an ExchangeDialogPainter for kind 3.
     */
    public final Object arg;

    /** A community share-code card's copy button. */
    public ne(CommunityActivity.FxmViewHolder holder, CommunityActivity.PostItem item) {
        kind = 0;
        target = holder;
        arg = item;
    }

    /** A community post card: opens the post. */
    public ne(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        kind = 1;
        target = holder;
        arg = item;
    }

    /** The chat room's "leave" in its blocking dialog: closes the dialog and the room. */
    public ne(ChatRoomActivity activity, Dialog dialog) {
        kind = 2;
        target = activity;
        arg = dialog;
    }

    /** The account tab's exchange dialog: turns it to points to balance. */
    public ne(MineFragment fragment, ExchangeDialogPainter painter) {
        kind = 3;
        target = fragment;
        arg = painter;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                CommunityActivity.FxmViewHolder fxmCard = (CommunityActivity.FxmViewHolder) target;
                // The holder's context must be the CommunityActivity itself for this cast to
                // succeed.
                CommunityActivity.copyToClipboard((CommunityActivity) fxmCard.itemView.getContext(),
                        ((CommunityActivity.PostItem) arg).shareCode);
                break;
            case 1:
                openPost((CommunityActivity.PostViewHolder) target, (CommunityActivity.PostItem) arg);
                break;
            case 2:
                ((Dialog) arg).dismiss();
                ((ChatRoomActivity) target).finish();
                break;
            case 3:
                ((MineFragment) target).fenToMoney = true;
                ((ExchangeDialogPainter) arg).run();
                break;
        }
    }

    /** Opens a community post's detail screen. */
    public static void openPost(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        // The detail screen receives the post through the "post_id" and "data_type" extras; both
        // keys have to match the names that screen reads. The holder's context starts the
        // activity, so no extra task flag is needed.
        holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), PostDetailActivity.class)
                .putExtra("post_id", item.id)
                .putExtra("data_type", item.dataType));
    }
}
