package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.PostDetailActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ne implements View.OnClickListener {
    private CommunityActivity.FxmViewHolder fxmCard;
    private CommunityActivity.PostViewHolder postCard;
    private CommunityActivity.PostItem item;

    /** A community share-code card's copy button. */
    public ne(CommunityActivity.FxmViewHolder holder, CommunityActivity.PostItem item) {
        this.fxmCard = holder;
        this.item = item;
    }

    /** A community post card: opens the post. */
    public ne(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        this.postCard = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (fxmCard != null) {
            CommunityActivity.copyToClipboard((CommunityActivity) fxmCard.itemView.getContext(), item.shareCode);
        } else if (postCard != null) {
            openPost(postCard, item);
        }
    }

    /** Opens a community post's detail screen. */
    public static void openPost(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), PostDetailActivity.class)
                .putExtra("post_id", item.id)
                .putExtra("data_type", item.dataType));
    }
}
