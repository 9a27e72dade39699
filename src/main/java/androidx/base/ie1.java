/*
 * Dispatches a click by kind: it starts poster generation, shares a community post's title as
 * plain text through a chooser, or closes the bind-email page.
 */
package androidx.base;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.jalrezo.llq.osc.ui.activity.BindEmailActivity;
import com.jalrezo.llq.osc.ui.activity.CommunityActivity;
import com.jalrezo.llq.osc.ui.activity.ShareImageActivity;

/** A click listener that several screens build under this name; each constructor is one screen's. */
public class ie1 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /** The poster maker's "generate", ignored while a generation runs. */
    public ie1(ShareImageActivity activity) {
        kind = 0;
        target = activity;
    }

    /** A community post card's share button. */
    public ie1(CommunityActivity.PostViewHolder holder) {
        kind = 1;
        target = holder;
    }

    /** Closes the bind-email page. */
    public ie1(BindEmailActivity activity) {
        kind = 2;
        target = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                ShareImageActivity shareImage = (ShareImageActivity) target;
                // Taps are ignored while the generating flag is set.
                if (!shareImage.generating) ShareImageActivity.startGenerate(shareImage);
                break;
            case 1:
                CommunityActivity.PostViewHolder postCard = (CommunityActivity.PostViewHolder) target;
                int position = postCard.getBindingAdapterPosition();
                // A holder not bound to a position, e.g. during removal, reports -1, and the click
                // is dropped.
                if (position < 0) return;
                Context context = postCard.itemView.getContext();
                // The card's context is the community activity, and the position indexes its posts
                // list.
                String title = ((CommunityActivity) context).posts.get(position).title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                // The title appears twice: once as the subject and once wrapped in the text.
                intent.putExtra(Intent.EXTRA_TEXT, "【" + title + "】来自社区分享");
                context.startActivity(Intent.createChooser(intent, "分享到"));
                break;
            case 2:
                ((BindEmailActivity) target).finish();
                break;
        }
    }
}
