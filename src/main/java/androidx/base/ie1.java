package androidx.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.CommunityActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ie1 implements View.OnClickListener {
    private CommunityActivity.PostViewHolder postCard;

    /** A community post card's share button. */
    public ie1(CommunityActivity.PostViewHolder holder) {
        this.postCard = holder;
    }

    @Override
    public void onClick(View v) {
        if (postCard != null) {
            int position = postCard.getBindingAdapterPosition();
            if (position < 0) return;
            Context context = postCard.itemView.getContext();
            String title = ((CommunityActivity) context).posts.get(position).title;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, "【" + title + "】来自社区分享");
            context.startActivity(Intent.createChooser(intent, "分享到"));
        }
    }
}
