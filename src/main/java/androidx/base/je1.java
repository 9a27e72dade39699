package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class je1 implements View.OnClickListener {
    private CommunityActivity.PostViewHolder postCard;

    /** A community post card's comment button: opens the post, where comments are written. */
    public je1(CommunityActivity.PostViewHolder holder) {
        this.postCard = holder;
    }

    @Override
    public void onClick(View v) {
        if (postCard != null) {
            int position = postCard.getBindingAdapterPosition();
            if (position < 0) return;
            ne.openPost(postCard, ((CommunityActivity) postCard.itemView.getContext()).posts.get(position));
        }
    }
}
