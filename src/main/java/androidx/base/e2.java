package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class e2 implements View.OnClickListener {
    private CommunityActivity.PostViewHolder postCard;
    private CommunityActivity.PostItem item;

    /** A community post card's share-code copy button. */
    public e2(CommunityActivity.PostViewHolder holder, CommunityActivity.PostItem item) {
        this.postCard = holder;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        if (postCard != null) {
            CommunityActivity.copyToClipboard((CommunityActivity) postCard.itemView.getContext(), item.fxmCode);
        }
    }
}
