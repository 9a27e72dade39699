package androidx.base;

import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class je1 implements View.OnClickListener {
    public final int kind;
    public final Object a;

    /** The poster maker's custom background: picks an image from the gallery (the result goes to yg0). */
    public je1(ShareImageActivity activity) {
        kind = 0;
        a = activity;
    }

    /** A community post card's comment button: opens the post, where comments are written. */
    public je1(CommunityActivity.PostViewHolder holder) {
        kind = 1;
        a = holder;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ((ShareImageActivity) a).activityLauncher.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) a;
                int position = postCard.getBindingAdapterPosition();
                if (position < 0) return;
                ne.openPost(postCard, ((CommunityActivity) postCard.itemView.getContext()).posts.get(position));
                break;
        }
    }
}
