package androidx.base;

import android.view.View;

import com.jalrezo.llq.osc.beanry.ReUserBean;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class le1 implements View.OnClickListener {
    private CommunityActivity.PostViewHolder postCard;

    /** A community post card's like button: likes or unlikes the card's post. */
    public le1(CommunityActivity.PostViewHolder holder) {
        this.postCard = holder;
    }

    @Override
    public void onClick(View v) {
        if (postCard != null) {
            CommunityActivity a = (CommunityActivity) postCard.itemView.getContext();
            int position = postCard.getBindingAdapterPosition();
            if (position < 0) return;
            CommunityActivity.PostItem item = a.posts.get(position);
            ReUserBean user = ef0.e("");
            String token = user != null && user.msg != null ? user.msg.token : "";
            LikeClickListener.send(a, token, item.id, item.dataType, (liked, count) -> {
                item.loveCount = count;
                int at = a.posts.indexOf(item);
                if (at >= 0) a.communityAdapter.notifyItemChanged(at);
            });
        }
    }
}
